/*
 * Stand-in for the native HTTP stack of the gateways (the NX proxy), which cannot be had: see
 * README. It speaks the mux protocol as PxMultiplexer frames it.
 */
package com.caltarex.nxproxy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Takes HTTP clients on its HTTP port, as their proxy, and fetches their requests from the origin
 * servers of this machine, each request on a connection of its own. When a callout server is
 * connected on the filter port, it hands it each flow: the request as pre-filter data (flags
 * 0x21), the response as post-filter data (0x41), the close of the client (0x22) and of the
 * server (0x42); it sends on the request and the response the callout gives back, takes the next
 * hop it sets ("set_next_hop:HOP:N", flags 4), ends the flow when the callout closes it (flags 2
 * or 3 with a direction) and acknowledges that (flag 0x80). Mux clients (MuxClient) connect on the
 * mux port: their requests (flags 1) are fetched and the responses sent back, then a close (2)
 * where the response has neither a length nor chunks.
 * DNS queries on any link (flags 'a' by name, 'b' by address, the query id as client id) are
 * answered from this machine's resolver. Every link gets a keep-alive (0xff) each second.
 * <p>
 * Started as <code>HttpStack [-http PORT] [-mux PORT] [-filter PORT]</code> (3128, 8888, 7777).
 */
public class HttpStack {

  public static void main(String[] args) throws Exception {
    int[] ports = { 3128, 8888, 7777 };
    String[] names = { "-http", "-mux", "-filter" };
    for (int i = 0; i + 1 < args.length; i += 2)
      for (int j = 0; j < names.length; j++)
        if (args[i].equals(names[j]))
          ports[j] = Integer.parseInt(args[i + 1]);
    new HttpStack(ports[0], ports[1], ports[2]);
    System.out.println("HTTP stack on 127.0.0.1: http " + ports[0] + ", mux " + ports[1] + ", filter " + ports[2]);
  }

  public HttpStack(int httpPort, int muxPort, int filterPort) throws IOException {
    final ServerSocket http = server(httpPort), mux = server(muxPort), filter = server(filterPort);
    start(new Runnable() {
      public void run() {
        while (true)
          new Flow(accept(http), callout);
      }
    });
    start(new Runnable() {
      public void run() {
        while (true)
          new Link(accept(mux), false);
      }
    });
    start(new Runnable() {
      public void run() {
        while (true)
          callout = new Link(accept(filter), true);
      }
    });
    start(new Runnable() {
      public void run() {
        while (true) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
          }
          Object[] all = links.toArray();
          for (int i = 0; i < all.length; i++)
            ((Link) all[i]).send(KEEP_ALIVE, 0, 0, null, 0, 0);
        }
      }
    });
  }

  private volatile Link callout;
  private final Vector links = new Vector();
  private long nextClid;

  /**
   * A mux link: the callout server's, or a mux client's.
   */
  class Link implements Runnable {

    Link(Socket socket, boolean filters) {
      this.socket = socket;
      this.filters = filters;
      try {
        out = socket.getOutputStream();
      } catch (IOException e) {
      }
      links.add(this);
      start(this);
    }

    synchronized void send(int flags, long clid, int sock, byte[] data, int off, int len) {
      try {
        do {
          int n = Math.min(len, 65535);
          byte[] frame = new byte[HEADER + n + 4];
          put(frame, 0, MAGIC, 4);
          frame[5] = (byte) flags;
          put(frame, 6, n, 2);
          put(frame, 8, clid, 8);
          put(frame, 16, sock, 4);
          if (n > 0)
            System.arraycopy(data, off, frame, HEADER, n);
          put(frame, HEADER + n, TRAILER, 4);
          out.write(frame);
          off += n;
          len -= n;
        } while (len > 0);
        out.flush();
      } catch (IOException e) {
        close();
      }
    }

    public void run() {
      try {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[HEADER];
        while (true) {
          in.readFully(header);
          int len = (int) get(header, 6, 2);
          if (get(header, 0, 4) != (MAGIC & 0xffffffffL) || header[4] != 0)
            throw new IOException("bad frame");
          byte[] data = new byte[len + 4];
          in.readFully(data);
          if (get(data, len, 4) != TRAILER)
            throw new IOException("bad frame trailer");
          received(header[5] & 0xff, get(header, 8, 8), (int) get(header, 16, 4), data, len);
        }
      } catch (IOException e) {
        close();
      }
    }

    private void received(int flags, long clid, int sock, byte[] data, int len) {
      if (flags == KEEP_ALIVE)
        return;
      if (flags == DNS_BY_NAME || flags == DNS_BY_ADDR) {
        resolve(this, flags, clid, new String(data, 0, len));
        return;
      }
      Flow flow = (Flow) flows.get(clid + "/" + sock);
      if (flow == null && !filters && (flags & 0x0f) == DATA)
        flow = new Flow(this, clid, sock);
      if (flow == null || (flags & ACK) != 0 && !filters)
        return;
      if ((flags & 0x0f) == CONFIGURE_CONNECTION) {
        String hop = new String(data, 0, len).substring("set_next_hop:".length());
        flow.nextHop = hop.substring(0, hop.lastIndexOf(':'));
      } else if ((flags & 0x0f) == DATA) {
        if ((flags & POST_FILTER) != 0)
          flow.toClient(data, len);
        else
          flow.toOrigin(data, len);
      } else {
        flow.end();
        if (filters)
          send(flags | ACK, clid, sock, null, 0, 0);
      }
    }

    void close() {
      links.remove(this);
      if (callout == this)
        callout = null;
      try {
        socket.close();
      } catch (IOException e) {
      }
    }

    final Hashtable flows = new Hashtable(); // "clid/sock" -> Flow
    private final Socket socket;
    private final boolean filters; // the callout server's link
    private OutputStream out;
  }

  /**
   * One request and its response: from an HTTP client, through the callout when one filters it,
   * or from a mux client.
   */
  class Flow {

    /** The flow of a new HTTP client. */
    Flow(final Socket client, Link callout) {
      synchronized (HttpStack.this) {
        clid = ++nextClid;
      }
      sock = 1;
      this.client = client;
      this.link = callout;
      if (callout != null)
        callout.flows.put(clid + "/" + sock, this);
      start(new Runnable() {
        public void run() {
          byte[] b = new byte[8192];
          try {
            InputStream in = client.getInputStream();
            for (int n; (n = in.read(b)) != -1;) {
              if (link != null)
                link.send(PRE_FILTER | DATA, clid, sock, b, 0, n);
              else
                toOrigin(b, n);
            }
          } catch (IOException e) {
          }
          if (link != null && !ended)
            link.send(PRE_FILTER | CLOSED, clid, sock, null, 0, 0);
          else if (link == null)
            end();
        }
      });
    }

    /** The flow of a mux client's socket. */
    Flow(Link mux, long clid, int sock) {
      this.clid = clid;
      this.sock = sock;
      this.link = mux;
      mux.flows.put(clid + "/" + sock, this);
    }

    /**
     * Sends on the request: its head is gathered, then the connection opened, to the next hop if
     * one is set, else to the server of its URL (which must be on this machine).
     */
    synchronized void toOrigin(byte[] data, int len) {
      if (refused)
        return; // the rest of the request goes nowhere
      try {
        if (origin != null) {
          origin.getOutputStream().write(data, 0, len);
          return;
        }
        head.write(data, 0, len);
        String text = new String(head.toByteArray(), "ISO-8859-1");
        int end = text.indexOf("\r\n\r\n");
        if (end == -1)
          return;
        String[] lines = text.substring(0, end).split("\r\n");
        String[] request = lines[0].split(" ");
        URL url = new URL(request[1].startsWith("/") ? "http://" + header(lines, "Host") + request[1] : request[1]);
        StringBuffer out = new StringBuffer(request[0]).append(' ');
        String host = url.getHost();
        int port = (url.getPort() == -1) ? 80 : url.getPort();
        if (nextHop != null && !nextHop.equals("direct")) {
          out.append(url);
          host = nextHop.substring(0, nextHop.lastIndexOf(':'));
          port = Integer.parseInt(nextHop.substring(nextHop.lastIndexOf(':') + 1));
        } else
          out.append(url.getFile().length() == 0 ? "/" : url.getFile());
        out.append(' ').append(request[2]).append("\r\n");
        for (int i = 1; i < lines.length; i++)
          if (!lines[i].matches("(?i)(proxy-)?connection:.*|keep-alive:.*"))
            out.append(lines[i]).append("\r\n");
        out.append("Connection: close\r\n\r\n");
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null)
          throw new IOException(host + " is not on this machine");
        origin = new Socket(address, port);
        OutputStream os = origin.getOutputStream();
        os.write(out.toString().getBytes("ISO-8859-1"));
        os.write(head.toByteArray(), end + 4, head.size() - end - 4);
        start(new Runnable() {
          public void run() {
            byte[] b = new byte[8192];
            try {
              InputStream in = origin.getInputStream();
              for (int n; (n = in.read(b)) != -1;)
                fromOrigin(b, n);
            } catch (IOException e) {
            }
            fromOrigin(null, -1);
          }
        });
      } catch (Exception e) {
        refused = true;
        byte[] page = ("Cannot reach the server: " + e.getMessage()).getBytes();
        byte[] error = ("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/plain\r\nContent-Length: " + page.length
            + "\r\nConnection: close\r\n\r\n" + new String(page)).getBytes();
        fromOrigin(error, error.length);
        fromOrigin(null, -1);
      }
    }

    /** A part of the response, or its end (len -1). */
    void fromOrigin(byte[] data, int len) {
      if (ended)
        return;
      if (link == null) {
        if (len == -1)
          end();
        else
          toClient(data, len);
      } else if (len == -1) {
        if (client == null)
          link.flows.remove(clid + "/" + sock); // the mux client's socket may carry another request
        // a mux client reads a response with a length to its end, and may already reuse the socket
        if (client != null || !delimited)
          link.send((client != null) ? POST_FILTER | CLOSED : CLOSED, clid, sock, null, 0, 0);
      } else {
        if (responseHead.length() < 4096 && responseHead.indexOf("\r\n\r\n") == -1) {
          responseHead.append(new String(data, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1));
          String head = responseHead.toString().toLowerCase();
          delimited = head.contains("\ncontent-length:") || head.contains("\ntransfer-encoding: chunked");
        }
        link.send((client != null) ? POST_FILTER | DATA : DATA, clid, sock, data, 0, len);
      }
    }

    void toClient(byte[] data, int len) {
      try {
        client.getOutputStream().write(data, 0, len);
      } catch (IOException e) {
      }
    }

    synchronized void end() {
      ended = true;
      if (link != null)
        link.flows.remove(clid + "/" + sock);
      try {
        if (client != null)
          client.close();
        if (origin != null)
          origin.close();
      } catch (IOException e) {
      }
    }

    final long clid;
    final int sock;
    private final Link link; // the callout link, the mux client's link, or null
    private Socket client;
    private Socket origin;
    private final ByteArrayOutputStream head = new ByteArrayOutputStream();
    private volatile String nextHop;
    private volatile boolean ended;
    private boolean refused;
    private final StringBuffer responseHead = new StringBuffer();
    private boolean delimited; // the response has a length or chunks
  }

  /**
   * Answers a DNS query: client id the query's, socket id 0 and a 16 bit big-endian count of
   * ';'-terminated entries, or socket id 1 (failure).
   */
  private static void resolve(final Link link, final int flags, final long id, final String query) {
    start(new Runnable() {
      public void run() {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
          String[] names;
          if (flags == DNS_BY_NAME) {
            InetAddress[] addresses = InetAddress.getAllByName(query);
            names = new String[addresses.length];
            for (int i = 0; i < names.length; i++)
              names[i] = addresses[i].getHostAddress();
          } else
            names = new String[] { InetAddress.getByName(query).getCanonicalHostName() };
          answer.write(names.length >> 8);
          answer.write(names.length);
          for (int i = 0; i < names.length; i++)
            answer.write((names[i] + ";").getBytes());
          link.send(flags, id, 0, answer.toByteArray(), 0, answer.size());
        } catch (IOException e) {
          link.send(flags, id, 1, null, 0, 0);
        }
      }
    });
  }

  private static String header(String[] lines, String name) {
    for (int i = 1; i < lines.length; i++)
      if (lines[i].toLowerCase().startsWith(name.toLowerCase() + ":"))
        return lines[i].substring(name.length() + 1).trim();
    return "";
  }

  private static ServerSocket server(int port) throws IOException {
    return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  private static Socket accept(ServerSocket server) {
    try {
      return server.accept();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static void start(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(false);
    t.start();
  }

  private static void put(byte[] b, int pos, long value, int size) {
    for (int i = 0; i < size; i++)
      b[pos + i] = (byte) (value >> (8 * i));
  }

  private static long get(byte[] b, int pos, int size) {
    long value = 0;
    for (int i = size - 1; i >= 0; i--)
      value = (value << 8) | (b[pos + i] & 0xff);
    return value;
  }

  private static final int HEADER = 20;
  private static final int MAGIC = 0x5d93ac13;
  private static final long TRAILER = 0x7e33a1d5L;
  private static final int DATA = 1, CLOSED = 2, CONFIGURE_CONNECTION = 4;
  private static final int PRE_FILTER = 0x20, POST_FILTER = 0x40, ACK = 0x80, KEEP_ALIVE = 0xff;
  private static final int DNS_BY_NAME = 'a', DNS_BY_ADDR = 'b';
}
