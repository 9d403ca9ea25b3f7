package alcatel.tess.hometop.gateways.proxylet.nxproxy;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A fixed-size read buffer.
 * <p>
 * Bytes are read from an InputStream ahead of their consumption; when the space
 * left after the consumed bytes is too small, the unconsumed bytes are moved back
 * to the start of the buffer.
 */
public class PxBuffer {
    protected byte[] data;
    protected int consumed;
    protected int buffered;

    protected PxBuffer(int incomingMaxPacketSize) {
        data = new byte[incomingMaxPacketSize];
        init();
    }

    protected void init() {
        buffered = consumed = 0;
    }

    protected int getOffset() {
        return consumed;
    }

    /**
     * Marks the next bytes as consumed, reading from the stream only when too few are buffered. If
     * the room after the consumed bytes is smaller than bytes, the unread bytes first move to the
     * start. For example, length 100, consumed 90, buffered 95 and bytes 10: 5 bytes move to 0..4
     * and reading resumes at 5. This blocks until enough bytes arrive; end of stream raises
     * EOFException. bytes must not exceed data.length.
     */
    protected void read(InputStream in, int bytes) throws IOException {
        int buffOk = buffered - consumed;
        if (buffOk >= bytes) {
            consumed += bytes;
            return;
        }
        int buffLeft = data.length - consumed;
        if (buffLeft < bytes)
            reset();
        do {
            int read = in.read(data, buffered, (data.length - buffered));
            if (read == -1)
                throw new EOFException("Connection closed");
            buffered += read;
            buffOk += read;
        }
        while (buffOk < bytes);
        consumed += bytes;
    }

    private void reset() {
        if (consumed == buffered) {
            consumed = buffered = 0;
        } else {
            buffered -= consumed;
            System.arraycopy(data, consumed, data, 0, buffered);
            consumed = 0;
        }
    }
}
