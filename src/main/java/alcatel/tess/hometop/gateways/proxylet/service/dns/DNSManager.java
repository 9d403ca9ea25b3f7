/*
 * Resolves names and addresses by sending queries through a PxMultiplexer and matching replies,
 * which arrive through notify, to pending requests by a numeric id. Each pending request is a
 * DNSHandler in the shared requests table. Synchronous lookups block on their handler until notify
 * or TIMEOUT; asynchronous ones register a DnsResponseHandler and return at once, and a
 * once-a-second timer task expires those left unanswered. Until init runs, TIMEOUT stays 65000 ms,
 * async lookups stay disabled and no timeout task exists; without setPxMultiplexer every query
 * returns empty or false.
 */
package alcatel.tess.hometop.gateways.proxylet.service.dns;

import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxMultiplexer;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.IPv6Utils;
import alcatel.tess.hometop.gateways.utils.LongHashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import cn.com.norverio.wapgw.pxlets.stat.LogObject;

import com.caltarex.proxylet.dns.DnsResponseHandler;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Pattern;

public class DNSManager {
  private DNSManager() {}

  /**
   * Milliseconds; init replaces the default with the configured seconds times 1000, 30000 when
   * unset.
   */
  public static long TIMEOUT=65000;
  
  public static final String CNF_DNS_MAXREQTIMEOUT = "system.dnsClient.tmout";
  public static final String CNF_DNS_ENABLE_ASYNC = "system.dnsClient.async";
  public static final String CNF_DNS_SKIPDOMAINS = "system.dnsClient.skipdomains";
  
  private static class DNSHandler {
    /**
     * query_time is the creation instant the timeout task measures age from.
     */
    DNSHandler(String q) {query_time = System.currentTimeMillis();query = q;}

    String query;
    /**
     * Stays the empty VOID array until a reply arrives, so a timed-out synchronous lookup returns
     * no addresses rather than null.
     */
    String[] response = VOID;
    boolean resolved = false;
    int errno = 0;
    long id=0;
    long query_time;
    DnsResponseHandler handler = null;
    
    /**
     * Stores the reply under the handler lock. Without a callback it wakes the thread waiting in
     * get; with one it calls the callback after leaving the lock, so the callback never runs
     * holding the handler.
     */
    void notify(final String[] res, final int eno) {
      synchronized (this) {
        this.response = res;
        this.errno = eno;
        this.resolved = true;
        if (null == handler)
        {
            this.notifyAll();
            return;
        }
      }
      handler.handleDnsResponse(query,res,eno);
    }
  }

  private static String[] VOID = new String[0];

  private static long rnd = 0;

  /**
   * Pending requests by id, shared by get, getAsync, notify and the timer task; puts and removes
   * happen under a lock on the table.
   */
  private static LongHashtable requests = new LongHashtable();

  private static PxMultiplexer pxMux;

  public static void init(Config config) throws ConfigException {
    TIMEOUT = config.getInt(CNF_DNS_MAXREQTIMEOUT, 30) * 1000;
    // Each call schedules another timeout task on the shared timer, first after one second and
    // then every second.
    timer.scheduleAtFixedRate(new QueryTimeoutTask(),1000,1000);
    enable_async = config.getBoolean(CNF_DNS_ENABLE_ASYNC,true);
    none_async_domain.clear();
    // Semicolon-separated regexes; a name fully matching one of them is never looked up
    // asynchronously.
    String domain = config.getString(CNF_DNS_SKIPDOMAINS,"mmsc.*;aww.*");
    StringTokenizer token = new StringTokenizer(domain,";");
    while (token.hasMoreElements())
        none_async_domain.add(token.nextToken());
  }

  public static void setPxMultiplexer(PxMultiplexer mux) {
    pxMux = mux;
  }

  private synchronized static long getNextId() {
    // Ids run from 1 to 0x7FFFFFFFFFFFFFFE: once rnd passes 0x7FFFFFFFFFFFFFFD it restarts at 0,
    // so 0 and negative ids are never handed out. Synchronized so concurrent callers get distinct
    // ids.
    if (rnd > 0x7FFFFFFFFFFFFFFDL)
      rnd = 0;
    return ++rnd;
  }

  public static String[] getByAddr(String addr) {
    return get(true, addr);
  }

  public static String[] getByName(String name) {
    // Literals need no lookup: an IPv4 literal comes back as given, an IPv6 one after
    // LogObject.removeIPv6UrlSquareBrackets; only other names go to the proxy.
    if (isIPv4LiteralAddress(name)) {
      String[] p_tmp = {name};
      return p_tmp;
    }
    else if (IPv6Utils.isIPv6(name)) {
      String[] p_tmp = {LogObject.removeIPv6UrlSquareBrackets(name)};
      return p_tmp;
    }
    return get(false, name);
  }

  private static String[] get(boolean reverse, String addr) {
    // Without a multiplexer nothing is registered and the empty array is returned.
    if (pxMux == null)
      return VOID;
    long begin = System.currentTimeMillis();
    long id = getNextId();
    DNSHandler handler = new DNSHandler(addr);
    synchronized (requests) {
      requests.put(id, handler);
    }

    try {
      // The send happens while holding the handler lock, so a reply arriving before wait is
      // entered blocks in DNSHandler.notify until wait releases the lock, and its wakeup is not
      // lost.
      synchronized (handler) {
        byte[] data = addr.getBytes();

        try {
          // task 98 is a reverse lookup, 97 a direct one
          pxMux.send(data, 0, data.length, id, 0, reverse
              ? 98
              : 97);

        } catch (IOException e) {
          Traces.def.logWarn("Failed to send dns request (reqId=" + id + ") to the proxy", e);
          return VOID;
        }

        try {
          // One wait of up to TIMEOUT ms; if it ends without a reply, resolved stays false and
          // response is still VOID.
          handler.wait(TIMEOUT);
          long millis = System.currentTimeMillis() - begin;
          if (1000 < millis && Traces.def.isEnabled(5)) {
            // this may be relevant
            Traces.def.logNotice("Spent " + millis + " ms at DNS request for <" + handler.query + ">.");
          } else if (Traces.def.isEnabled(7)) {
            // this may not be relevant
            Traces.def.logDebug("Spent " + millis + " ms at DNS request for <" + handler.query + ">.");
          }
          if (handler.resolved) {
            if (handler.errno != 0) {
              if (Traces.def.isEnabled(6)) {
                Traces.def.logInfo("DNS request for <" + handler.query + "> failed: " + handler.errno);
              }
            } else if (Traces.def.isEnabled(7)) {
              StringBuffer b = new StringBuffer();
              if (handler.response.length == 0) {
                b.append("-none-");
              } else {
                for (int ii = 0; ii < handler.response.length - 1; ii++) {
                  b.append(handler.response[ii]).append(", ");
                }
                b.append(handler.response[handler.response.length - 1]);
              }
              Traces.def.logDebug("DNS request for <" + handler.query + "> returned: " + b.toString());
            }
          } else if (Traces.def.isEnabled(5))
            Traces.def.logNotice("DNS request for <" + handler.query + "> failed: timeout");
          // Returned even when errno is non-zero, so callers get whatever the reply carried.
          return handler.response;
        } catch (InterruptedException e) {
          if (Traces.def.isEnabled(6))
            Traces.def.logInfo("DNS request for <" + handler.query + "> failed: Request interrupted");
          return VOID;
        }
      }
    } finally {
      // Synchronous entries leave the table only here, whatever the outcome; notify does not
      // remove them.
      synchronized (requests) {
        requests.remove(id);
      }
    }
  }

  /**
   * Entry point for replies from the stack, keyed by the id sent with the query; ids no longer in
   * the table, such as requests already expired or cleaned up by get, are only logged.
   */
  public static void notify(long reqId, String[] details, int errno) {
    DNSHandler handler;
    synchronized (requests) {
      handler = (DNSHandler)requests.get(reqId);
    }
    if (handler != null)
    {
        // Async entries are removed before delivery and delivered only if this thread removed
        // them, so a reply racing the timeout task reaches the callback once.
        if (null != handler.handler)
        {
           boolean del=false;
           synchronized(requests) {
               handler = (DNSHandler)requests.remove(reqId);
               if (null != handler)
                   del = true;
           }
           if (del)
              handler.notify(details,errno);
        }
        else
            handler.notify(details, errno);
    }
    else
        Traces.def.logNotice("Skipping unknow response from stack: (reqId="+reqId+")");
  }
  
  static private boolean enable_async = false;
  private static Vector none_async_domain = new Vector();
  
  static public boolean getByNameAsync(final String queryname, DnsResponseHandler rsphandler)
  {
      // False means no callback will come: async is off, a skip pattern matches, the name is an
      // IPv4 literal or the send fails.
      if (!enable_async)
      {
          Traces.def.logDebug("DNS async query is not enabled, skipping.....");
          return false;
      }
      
      for (int i=0;i<none_async_domain.size();i++)
      {
          // Pattern.matches needs the whole name to match; with the default list, "mmsc.*" skips
          // any name starting with mmsc.
          if (Pattern.matches((String)none_async_domain.elementAt(i), queryname))
          {
              Traces.def.logDebug("Domain "+queryname + " is not async enabled, skipping.....");
              return false;
          }
      }
      
      if (!isIPv4LiteralAddress(queryname))
      {
          return getAsync(false,queryname,rsphandler);
      }
      else
      {
          Traces.def.logDebug("Domain "+queryname + " is ip address, no need to query DNS.");
          return false;
      }
  }
  
  private static boolean getAsync(boolean reverse, String addr,DnsResponseHandler rsphandler)
  {
      if (pxMux == null)
          return false;
      long id = getNextId();
      DNSHandler handler = new DNSHandler(addr);
      // The callback marks the entry as asynchronous for notify and the timeout task, and id lets
      // the timer remove it.
      handler.handler = rsphandler;
      handler.id = id;
      synchronized (requests) {
      requests.put(id, handler);
      }
      
      synchronized (handler) {
          byte[] data = addr.getBytes();

          try {
              // task 98 is a reverse lookup, 97 a direct one
              pxMux.send(data, 0, data.length, id, 0, reverse
                   ? 98
                    : 97);

          } catch (IOException e) {
              Traces.def.logWarn("Failed to send dns request (reqId=" + id + ") to the proxy", e);
              // Dropping the entry on a failed send keeps the timeout task from later reporting it
              // through the callback.
              synchronized (requests) {
                requests.remove(id);
              }
              return false;
          }
      }
      return true;
  }
  
  private static Timer timer = new Timer();
  private static class QueryTimeoutTask extends TimerTask
  {
      long id;
      public void run()
      {
          try {
              Enumeration enu = requests.elements();
              if (Traces.def.isEnabled(5))
                  Traces.def.logNotice("Checking for time out dns querys size:"+requests.size());
              while (enu.hasMoreElements())
              {
                  DNSHandler request = (DNSHandler)enu.nextElement();
                  // Only async entries expire here; synchronous ones time out in their own wait.
                  // An entry older than TIMEOUT, e.g. 30001 ms under the 30000 default, is removed
                  // and, if this thread removed it, its callback gets a null result with errno -1.
                  if (null != request.handler)
                      if ((System.currentTimeMillis() - request.query_time) > TIMEOUT)
                      {
                          if (Traces.def.isEnabled(5))
                              Traces.def.logNotice("DNS request for <" + request.query + "> failed: timeout");
                          Object item = null;
                          synchronized (requests) {
                            item = requests.remove(request.id);
                          }
                          try {
                              if (null!= item)
                                  request.notify(null,-1);
                          } catch (Throwable throwable) {
                              throwable.printStackTrace();
                          }
                      }
              }
          } catch (Throwable throwable) {
              throwable.printStackTrace();
          }
      }
  }

    private static final int INADDR4SZ = 4;
    /**
     * Short dotted forms count too, e.g. "10.1" is a literal and so skips DNS.
     */
    public static boolean isIPv4LiteralAddress(String src) {
        return textToNumericFormatV4(src) != null;
    }
    
    /**
     * Accepts one to four decimal parts, the last part filling all remaining bytes. Returns null
     * for empty input, more than four parts, non-numeric parts or out-of-range values.
     */
    private static byte[] textToNumericFormatV4(String src) {
        if (src.length() == 0) {
            return null;
        }
        
        byte[] res = new byte[INADDR4SZ];
        // Limit -1 keeps trailing empty parts, so "1.2.3." gives four parts and fails on the empty
        // last one instead of passing as three.
        String[] s = src.split("\\.", -1);
        long val;
        try {
            switch(s.length) {
            case 1:
                /*
                 * When only one part is given, the value is stored directly in
                 * the network address without any byte rearrangement.
                 */
                
                val = Long.parseLong(s[0]);
                // Long parsing is needed because a full 32-bit value such as 4294967295 does not
                // fit an int.
                if (val < 0 || val > 0xffffffffL) {
                    return null;
                }
                res[0] = (byte) ((val >> 24) & 0xff);
                res[1] = (byte) (((val & 0xffffff) >> 16) & 0xff);
                res[2] = (byte) (((val & 0xffff) >> 8) & 0xff);
                res[3] = (byte) (val & 0xff);
                break;
            case 2:
                /*
                 * When a two part address is supplied, the last part is
                 * interpreted as a 24-bit quantity and placed in the right
                 * most three bytes of the network address. This makes the
                 * two part address format convenient for specifying Class A
                 * network addresses as net.host.
                 */
                
                val = Integer.parseInt(s[0]);
                if (val < 0 || val > 0xff) {
                    return null;
                }
                // Example: "10.1" gives 10 here and then 1 as the 24-bit remainder, producing
                // bytes 10, 0, 0, 1.
                res[0] = (byte) (val & 0xff);
                val = Integer.parseInt(s[1]);
                if (val < 0 || val > 0xffffff) {
                    return null;
                }
                res[1] = (byte) ((val >> 16) & 0xff);
                res[2] = (byte) (((val & 0xffff) >> 8) & 0xff);
                res[3] = (byte) (val & 0xff);
                break;
            case 3:
                /*
                 * When a three part address is specified, the last part is
                 * interpreted as a 16-bit quantity and placed in the right
                 * most two bytes of the network address. This makes the
                 * three part address format convenient for specifying
                 * Class B network addresses as 128.net.host.
                 */
                
                for (int i = 0; i < 2; i++) {
                    val = Integer.parseInt(s[i]);
                    if (val < 0 || val > 0xff) {
                        return null;
                    }
                    res[i] = (byte) (val & 0xff);
                }
                val = Integer.parseInt(s[2]);
                if (val < 0 || val > 0xffff) {
                    return null;
                }
                // Example: "172.16.258" puts 258 into the last two bytes as 1 and 2, giving
                // 172.16.1.2.
                res[2] = (byte) ((val >> 8) & 0xff);
                res[3] = (byte) (val & 0xff);
                break;
            case 4:
                /*
                 * When four parts are specified, each is interpreted as a
                 * byte of data and assigned, from left to right, to the
                 * four bytes of an Internet address.
                 */
                
                for (int i = 0; i < 4; i++) {
                    val = Integer.parseInt(s[i]);
                    // A sign is accepted by parseInt, but a negative part like -1 fails this range
                    // check.
                    if (val < 0 || val > 0xff) {
                        return null;
                    }
                    res[i] = (byte) (val & 0xff);
                }
                break;
            default:
                return null;
            }
        } catch(NumberFormatException e) {
            return null;
        }
        return res;
    }
}
