/*
 * Parses HTTP/1.x requests and responses from a wrapped stream as a resumable state machine that
 * works in blocking or non-blocking mode. readRequest and readResponse first drive start-line and
 * header parsing one step at a time. When non-blocking input runs out they return READING_HEADERS
 * or READING_BODY, so the caller can call again with the same facade and resume where parsing
 * stopped. Once the headers are in, Content-Length and Transfer-Encoding decide how the body is
 * read: through the chunked reader, by the byte count held in clen, or until end of stream. After
 * a complete message, clear() resets the line buffer and body fields for the next message on the
 * same connection, and the flush methods discard a body instead of storing it.
 */
package alcatel.tess.hometop.gateways.proxylet.http;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.utils.CharBuffer;
import alcatel.tess.hometop.gateways.utils.Splitter;

import com.caltarex.proxylet.http.HttpURL;
import com.caltarex.proxylet.http.HttpUtils;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;

public class HttpInputStream extends FilterInputStream {
	/**
	 * Passes null as the underlying stream, so setInputStream must supply one before anything is
	 * read.
	 */
	public HttpInputStream() {
		super(null);
		chunked = new ChunkedInputStream();
		init(true);
	}

	public HttpInputStream(InputStream in) {
		super(in);
		chunked = new ChunkedInputStream(in);
		init(true);
	}
	
	/**
	 * Lets one instance be reused: it drops any partial message, returns to ST_READY and applies
	 * the blocking mode.
	 */
	public void init(boolean doBlock) {
		clear();
		state = ST_READY;
		doBlock(doBlock);
	}

	/**
	 * The mode is pushed to the chunked reader too, so chunked bodies follow the same blocking
	 * rule.
	 */
	public void doBlock(boolean doBlock) {
		this.doBlock = doBlock;
		chunked.doBlock(doBlock);
	}

	public void setInputStream(InputStream in) {
		this.in = in;
		chunked.setInputStream(in);
	}

	// methods to read a request
	public int readRequest(HttpRequestFacade req) throws IOException {
		if (state == ST_CLOSED) return CLOSED;
		int result = readRequestHeaders(req);
		// Header parsing returns READING_BODY only once the blank line ending the headers has been
		// seen; any other code (READING_HEADERS when input ran dry, CLOSED at end of stream before
		// a message) goes straight back to the caller.
		if (result != READING_BODY) return result;
		result = readRequestBody(req);
		// Clearing only after a full message keeps clen and isChunked alive between non-blocking
		// calls on a partial body.
		if (result == READ_MESSAGE) clear();
		return result;
	}

	// methods to read a response
	public int readResponse(HttpResponseFacade rsp) throws IOException {
		if (state == ST_CLOSED) return CLOSED;
		int result = readResponseHeaders(rsp);
		if (result != READING_BODY) return result;
		result = readResponseBody(rsp);
		if (result == READ_MESSAGE) clear();
		return result;
	}

	public void close() throws IOException {
		super.close();
		state = ST_CLOSED;
		clear();
	}

	public boolean needsInput() {
		// Mid-message states are all positive while ST_READY is 0 and ST_CLOSED is -1, so this is
		// true only while a message is partly parsed.
		return state > ST_READY;
	}

	/**
	* Returns the number of remaining bytes in the current message body, or -1. 
	*/
	public int getRemainingBytes() {
		return (isChunked || clen == -1) ? -1 : clen;
	}

	public boolean flushRequestBody() throws IOException {
		if (isChunked) {
			// available() here is the wrapped stream's raw byte count, so at most that many
			// decoded bytes are pulled from the chunked reader and thrown away.
			int cnt = available();
			if (cnt == 0) {
				if (chunked.needsInput()) {
					return false;
				} else {
					state = ST_READY;
					clear();
					return true;
				}
			}
			byte[] data = new byte[cnt];
			int total = 0;
			while (total < cnt) {
				int len = chunked.read(data, 0, cnt - total);
				if (len == -1) {
					break;
				} else {
					total += len;
				}
			}
			if (chunked.needsInput()) {
				return false;
			} else {
				state = ST_READY;
				clear();
				return true;
			}
		} else if (clen != -1) {
			// In blocking mode the whole remaining length is skipped; otherwise only what has
			// already arrived, e.g. clen 100 with 40 available skips 40, leaves clen 60 and
			// returns false.
			int cnt = doBlock ? clen : Math.min(available(), clen);
			for (int i = 0; i < cnt; i++) {
				in.read();
			}
			clen -= cnt;
			if (clen != 0) {
				return false;
			}
			state = ST_READY;
			clear();
			return true;
		}
		// Reached when the request body is neither chunked nor sized by Content-Length.
		throw new IOException("Invalid request body");
	}

	public boolean flushResponseBody() throws IOException {
		if (isChunked) {
			int cnt = available();
			if (cnt == 0) {
				if (chunked.needsInput()) {
					return false;
				} else {
					state = ST_READY;
					clear();
					return true;
				}
			}
			byte[] data = new byte[cnt];
			int total = 0;
			while (total < cnt) {
				int len = chunked.read(data, 0, cnt - total);
				if (len == -1) {
					break;
				} else {
					total += len;
				}
			}
			if (chunked.needsInput()) {
				return false;
			} else {
				state = ST_READY;
				clear();
				return true;
			}
		} else if (clen != -1) {
			int cnt = doBlock ? clen : Math.min(available(), clen);
			for (int i = 0; i < cnt; i++) {
				in.read();
			}
			clen -= cnt;
			if (clen != 0) {
				return false;
			}
			state = ST_READY;
			clear();
			return true;
		} else if (doBlock) {
			int c;
			while ((c = in.read()) != -1);
			state = ST_READY;
			clear();
			return true;
		} else {
			int cnt = available();
			for (int i = 0; i < cnt; i++) {
				in.read();
			}
			return false;
		}
	}

	/* ------------------- PRIVATE METHODS  -------------------*/

	// methods to read headers
	private int readRequestHeaders(HttpRequestFacade req) throws IOException {
		switch (state) {
			// Cases fall through on purpose: each finished step sets the next state and continues
			// into the next case in the same call, and a null from readString leaves the saved
			// state to resume that step on the next call.
			case ST_READY: { // begin new request
				String method;
				if ((method = readString(' ', false)) == null) {
					return READING_HEADERS;
				}
				// An empty method comes from readString reaching end of stream in ST_READY, which
				// is taken as the peer closing between messages.
				if (method.length() == 0) {
					state = ST_CLOSED;
					return CLOSED;
				}
				req.setMethod(method);
				state = ST_READING_REQ_URI;
			}
			case ST_READING_REQ_URI: { // parse the request uri
				String uri;
				while (true) {
					if ((uri = readString(' ', false)) == null) {
						return READING_HEADERS;
					}
					if (uri.length() != 0) {
						break; // skip repeated spaces
					}
				}
				// A URI starting with '/' is origin-form, and anything else is treated as absolute
				// and marks proxy mode; the placeholder host for origin-form is replaced later
				// from the Host header in readHeaders.
				relativeURL = uri.charAt(0) == '/';
				req.setProxyMode(!relativeURL);
				try {
					HttpURL url = relativeURL ? new HttpURL("localhost", uri)
							: new HttpURL(uri);
					req.setURL(url);
				} catch (MalformedURLException ex) { // redirect unparsable
					// uris to the error page
					try {
						// An unparsable URI is sent to the error page with the original URI
						// encoded as its url parameter; if even that fails, the request is
						// rejected.
						HttpURL errorPageUrl = new HttpURL(GWUtils.getErrorPageUrl()
								+ "?url=" + URLEncoder.encode(uri));
						req.setURL(errorPageUrl);
					} catch (MalformedURLException e) {
						throw new IOException("malformed url: " + uri);
					}
				}
				state = ST_READING_REQ_PROTOCOL;
			}
			case ST_READING_REQ_PROTOCOL: { // parse the http version
				String protocol;
				if ((protocol = readString('\n', false)) == null) {
					return READING_HEADERS;
				}
				req.setProtocol(protocol);
				// The paired response gets the same protocol version as the request.
				req.getResponse().getProlog().setProtocol(protocol);
				state = ST_READING_HEADERS;
			}
			case ST_READING_HEADERS: {
				return readHeaders(req);
			}
			case ST_READING_BODY: { // headers already read
				// Once the headers are done this case falls out to READING_BODY, so the body
				// reader continues.
				break;
			}
			case ST_CLOSED: {
				return CLOSED;
			}
			default: {
				return CLOSED;
			}
		}
		return READING_BODY;
	}

	// methods to read request body
	private int readRequestBody(HttpRequestFacade req) throws IOException {
		// cnt starts as clen, so blocking mode reads the rest of the body in one call.
		int cnt = clen;
		if (isChunked) {
			if (doBlock) {
				req.appendContent(chunked);
			} else { // not blocking
				req.appendContent(chunked, available()); // avoid
				// blocking
			}
			if (chunked.needsInput()) { // still more chunks
				return READING_BODY;
			}
		} else if (clen != -1) {
			if (!doBlock)
				cnt = Math.min(available(), clen);
			req.appendContent(in, cnt);
			clen -= cnt;
			if (clen > 0)
				return READING_BODY;
		}
		// Also reached when there is neither chunking nor Content-Length, meaning the request has
		// no body.
		state = ST_READY;
		return READ_MESSAGE;
	}

	// methods to read responses
	private int readResponseHeaders(HttpResponseFacade rsp) throws IOException {
		String buffer;
		switch (state) {
			case ST_READY: { // parse the http protocol
				if ((buffer = readString(' ', false)) == null) {
					return READING_HEADERS;
				}
				if (buffer.length() == 0) {
					state = ST_CLOSED;
					return CLOSED;
				}
				rsp.setProtocol(buffer);
				state = ST_READING_RSP_STATUS;
			}
			case ST_READING_RSP_STATUS: { // parse the status code
				while (true) {
					if ((buffer = readString(' ', false)) == null) {
						return READING_HEADERS;
					}
					if (buffer.length() != 0) {
						break; // skip repeated spaces
					}
				}
				try {
					rsp.setStatus(Integer.parseInt(buffer));
				} catch (NumberFormatException e) {
					throw new IOException("Invalid status code: " + buffer);
				}
				state = ST_READING_RSP_REASON;
			}
			case ST_READING_RSP_REASON: { // parse the status text
				// isEol is set when the status code ended at LF, e.g. "HTTP/1.1 200\n" has no
				// reason text, so the standard phrase for the status is used.
				if (isEol) {
					buffer = HttpUtils.getHttpReason(rsp.getStatus());
				} else if ((buffer = readString('\n', false)) == null) {
					return READING_HEADERS;
				}
				rsp.setReason(buffer);
				state = ST_READING_HEADERS;
			}
			case ST_READING_HEADERS: { // parse remaining headers
				return readHeaders(rsp);
			}
			case ST_READING_BODY: { // headers already read
				break;
			}
			default: {
				// ST_CLOSED lands here, but readResponse already returns CLOSED before calling
				// this method.
				throw new RuntimeException(
						"invalid state while reading response headers: " + state);
			}
		}
		return READING_BODY;
	}

	// methods to read response body
	private int readResponseBody(HttpResponseFacade rsp) throws IOException {
		int i = rsp.getStatus();
		if (i == 100 || i == 101 || i == 204 || i == 304) {
			// these status codes carry no body
			state = ST_READY;
			return READ_MESSAGE;
		} else if (isChunked) {
			return readChunkedBody(rsp);
		} else if (clen == -1) {
			return readBodyUntilEOF(rsp);
		} else {
			return readBodyWithKnownLength(rsp);
		}
	}

	// method to read chunks of body
	private int readChunkedBody(HttpResponseFacade rsp) throws IOException {
		if (doBlock) {
			// Blocking mode appends the whole chunked body in one call.
			rsp.appendContent(chunked);
		} else { // not blocking
			rsp.appendContent(chunked, available()); // avoid
			// blocking
			if (chunked.needsInput()) { // not done yet
				return READING_BODY;
			}
		}
		state = ST_READY;
		return READ_MESSAGE;
	}

	private int readBodyUntilEOF(HttpResponseFacade rsp) throws IOException {
		if (doBlock) {
			rsp.appendContent(in); // read until end of stream
			// The body ended with the stream, so the next readResponse returns CLOSED.
			state = ST_CLOSED; // because it's end of stream
			return READ_MESSAGE;
		} else {
			// Each non-blocking call appends only what has arrived and stays in READING_BODY.
			rsp.appendContent(in, available()); // avoid
			// blocking
			return READING_BODY;
		}
	}

	private int readBodyWithKnownLength(HttpResponseFacade rsp)
			throws IOException {
		// A maxResponseSize of 0 means no limit; the check uses the bytes still expected on each
		// call.
		if (GWUtils.maxResponseSize != 0 && clen > GWUtils.maxResponseSize) {
			throw new IOException("Response Exceeds Limitation");
		}
		if (clen > 0) {
			if (doBlock) {
				rsp.appendContent(in, clen);
			} else {
				int len = Math.min(clen, available());
				rsp.appendContent(in, len);
				clen -= len;
				if (clen != 0)
					return READING_BODY;
			}
		}
		state = ST_READY;
		return READ_MESSAGE;
	}

	// few utils
	protected void clear() {
		// The parse state is left untouched; callers set it themselves.
		buf.reset();
		hdrName = null;
		isChunked = false;
		clen = -1;
	}

	// method to read header lines
	private int readHeaders(HttpMessageFacade msg) throws IOException {
		// A header is only added when the next header line or the blank line arrives, because a
		// following line that starts with a space or tab may still extend its value.
		boolean end = false;
		while (!end) {
			// A partial line stays in buf and hdrSeparator keeps its position, so the next call
			// continues the same line.
			if (readLine() == 0)
				return READING_HEADERS;
			if (buf.size() == 0) {
				if (hdrName != null) { // the last header may
					// not be handled
					msg.addHeader(hdrName, hdrValue);
				}
				end = true;
			} else {
				char c = buf.charAt(0);
				if (c == ' ' || c == '\t') { // begins with WS,
					// continuation line
					if (hdrName != null && hdrValue != null) {
						hdrValue += buf.toASCIIString(true, true, false);
					} else {
						throw new IOException("Invalid header line");
					}
				} else { // new header name and value
					if (hdrName != null) {
						// Content-Length is set rather than added, so a repeated header replaces
						// the earlier one and leaves a single value to parse below.
						if (!hdrName.equalsIgnoreCase("Content-Length")) {
							msg.addHeader(hdrName, hdrValue);
						} else {
							msg.setHeader(hdrName, hdrValue);
						}
					}
					hdrName = null;
					// hdrSeparator is the index of the first colon; a line with no colon, or one
					// starting with a colon, leaves hdrName null and is dropped.
					if (hdrSeparator > 0) {
						try {
							hdrName = buf.toASCIIString(0, hdrSeparator, true,
									true, true);
							hdrValue = buf.toASCIIString(hdrSeparator + 1,
									true, true, false);
						} catch (Exception ex) {
							// skip header that cannot be decoded
						}
					}
				}
			}
			buf.reset();
			hdrSeparator = -1;
		}

		boolean isHeadMethod = false;
		try {
			// A response to HEAD has no body whatever its headers say; any failure looking up the
			// request method leaves this false.
			isHeadMethod = !msg.isRequest()
					&& ((HttpResponseFacade) msg).getRequest().getProlog()
							.getMethod().equalsIgnoreCase("HEAD");
		} catch (Exception e) {
		}
		if (isHeadMethod) {
			isChunked = false;
			clen = 0;
		} else {
			// parse the content-length header
			String val = msg.getHeaders().getHeader("Content-Length");
			if (val != null) {
				try {
					clen = Integer.parseInt(val);
				} catch (NumberFormatException e) {
					clen = -1;
					throw new IOException("Invalid Content-Length: " + val);
				}
				if (clen < 0) {
					clen = -1;
					throw new IOException("Invalid Content-Length: " + val);
				}
			}
			// parse the transfer-encoding header
			val = msg.removeHeader("Transfer-Encoding");
			if (val == null) {
				isChunked = false; // no header
			} else {
				String[] encodings;
				// The splitter is static and shared by every instance, hence the lock.
				synchronized (splitter) {
					encodings = splitter.splitrim(val, ",");
				}
				if (encodings.length == 0) {
					isChunked = false; // not chunked
				} else if (encodings.length == 1) {
					isChunked = encodings[0].equalsIgnoreCase("chunked");
					msg.setHeader("Transfer-Encoding", encodings[0]);
				} else {
					StringBuffer newval = new StringBuffer();
					int last = encodings.length - 1;
					for (int i = 0; i < last; i++) {
						newval.append(encodings[i]).append(',');
					}
					isChunked = encodings[last].equalsIgnoreCase("chunked");
					newval.append(encodings[last]);
					msg.setHeader("Transfer-Encoding", newval.toString());
				}
			}
			if (isChunked) {
				chunked.init(doBlock);
			}
		}
		if (relativeURL) {
			String host = msg.getHeader("Host");
			if (host != null && host.toLowerCase().startsWith("http://")) {
				host = host.substring(7);
			}
			if (host != null) {
				msg.getURL().setAuthority(host);
			}
		}
		state = ST_READING_BODY;
		return READING_BODY;
	}

	// reads bytes up to the given delimiter or LF and returns them as a string;
	// returns null when not blocking and no more input is available
	private String readString(char eol, boolean neol) throws IOException {
		boolean end = false;
		int n = 0;
		int avail = available();
		isEol = false;
		while (!end) {
			// In non-blocking mode reads are limited to the bytes already available, so read()
			// never waits; the delimiter or LF is consumed but not stored.
			if (!doBlock && --avail < 0) {
				return null;
			}
			n = read();
			if (n == LF) {
				isEol = true;
				end = true;
			} else if (n == eol) {
				end = true;
			} else if (n == -1) {
				end = true;
			}
			if (!end) {
				buf.append(n);
			}
		}
		// End of stream before a message starts yields "", which callers treat as a close; end of
		// stream mid-message is an error.
		if (n == -1) { // connection closed before end of string
			if (state == ST_READY) { // no message started yet,
				// so accept
				buf.reset();
				return buf.toString(); // return empty string
				// not null
			} else {
				throw new EOFException("socket closed");
			}
		}
		String res = buf.toASCIIString(true, true, neol);
		buf.reset();
		return res;
	}

	// reads one header line into buf, skipping CR and remembering the first colon;
	// returns 1 when a full line was read, 0 when more input is needed
	private int readLine() throws IOException {
		boolean end = false;
		int n = 0;
		int avail = available();
		isEol = false;
		while (!end) {
			if (!doBlock && --avail < 0) {
				return 0;
			}

			n = read();
			switch (n) {
				case LF:
					isEol = true;
					end = true;
					break;
				// CR is dropped wherever it appears, so both CRLF and a bare LF end a line.
				case CR:
					break;
				case -1:
					throw new EOFException("socket closed");
				case COLON:
					if (hdrSeparator == -1) {
						hdrSeparator = buf.size();
					}
				default:
					buf.append(n);
			}
		}
		return 1;
	}

	private static void debug(String s) {
		System.out.println(s);
	}

	/**
	 * -1 means no colon has been seen on the current line yet.
	 */
	private int hdrSeparator = -1;

	private CharBuffer buf = new CharBuffer(); // current line buffer
	private ChunkedInputStream chunked; // reader for chunked bodies
	private String hdrName, hdrValue; // current name/value
	/**
	 * -1 means the body length is not known.
	 */
	private int clen; // from request/response header
	private boolean isChunked; // from request/response header
	private boolean isEol; // from request/response line
	private boolean relativeURL; // the request URI is relative
	private boolean doBlock = true; // current stream type
	/**
	 * Mid-message states are positive, and needsInput relies on that.
	 */
	private int state = ST_READY;

	// current state of reader
	private static final int ST_READY = 0;
	private static final int ST_READING_RSP_STATUS = 1;
	private static final int ST_READING_RSP_REASON = 2;
	private static final int ST_READING_REQ_URI = 3;
	private static final int ST_READING_REQ_PROTOCOL = 4;
	private static final int ST_READING_HEADERS = 5;
	private static final int ST_READING_BODY = 6;
	private static final int ST_CLOSED = -1;

	// possible return codes from read* methods
	public static final int CLOSED = -1;
	public static final int READ_MESSAGE = 0;
	public static final int READING_HEADERS = 1;
	public static final int READING_BODY = 2;

	private static final int LF = 10;
	private static final int CR = 13;
	private static final int COLON = 58;
	private static final Splitter splitter = new Splitter();
}
