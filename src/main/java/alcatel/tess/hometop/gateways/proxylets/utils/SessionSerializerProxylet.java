package alcatel.tess.hometop.gateways.proxylets.utils;

import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpMessage;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;
import com.caltarex.proxylet.http.event.HttpSessionEvent;
import com.caltarex.proxylet.http.event.HttpSessionListener;

/**
 * This proxylet is used to manage access to the Dbase to serialize / get sessions.
 * 
 * init-prams are:
 *  db.host : host of the dbase node
 *  db.port: port of the dbase node
 *  ser.db.id: TABLE ID used to store Session objects
 *  ser.db.offset: offset for keep alive mechanism (in secs) 
 **/
public class SessionSerializerProxylet
    implements StreamedHttpRequestProxylet, StreamedHttpResponseProxylet, ProxyletEventListener, HttpSessionListener
{
  /**
   * Static, so it is shared by every instance: only the first successful init opens the
   * serializer, and later instances just keep their own context. destroy closes it, so the
   * next init (the proxylets deployed again) opens it again.
   */
  private static boolean initialized = false;
  private ProxyletContext ctx;
  private long offset; // dbase offset!

  public static final String DB_TABLE_ID = "ser.db.id";
  public static final String DB_OFFSET = "ser.db.offset";
  
  public void init(ProxyletConfig config)
    throws ProxyletException {
    this.ctx = config.getProxyletContext();
    // Seconds to milliseconds, e.g. 30 becomes 30000, to compare with System.currentTimeMillis()
    // differences. Every instance takes its own, also when the serializer is already open.
    this.offset = (config.getIntParameter(DB_OFFSET) * 1000L); // into msecs
    if (initialized)
      return;
    if (! HttpSessionFacade.initSerializer(
       config.getStringParameter("db.host"),
       config.getIntParameter ("db.port"),
       config.getIntParameter (DB_TABLE_ID))) {
      throw new ProxyletException("Cannot initialize the Dbase Serializer");
    }
    // Set only after initSerializer succeeds, so a failed init is tried again by the next
    // instance.
    initialized = true;
    
    int dbaseOffset = config.getIntParameter(DB_OFFSET);
    HttpSessionFacade.setDbOffset(dbaseOffset);
  }

  public void destroy()
  {
    initialized = false;
    HttpSessionFacade.closeSerializer();
  }

  public String getProxyletInfo()
  {
    return info;
  }

  public int accept(HttpRequestProlog reqProlog, HttpHeaders headers)
  {
    return 3;
  }

  public int accept(HttpResponseProlog respProlog, HttpHeaders headers)
  {
    return 3;
  }

  public int doRequestHeaders(HttpRequestProlog reqProlog, HttpHeaders headers)
    throws ProxyletException
  {
    return 10000;
  }

  public void doRequestBody(HttpBody reqBody, boolean last)
    throws ProxyletException
  {
    // Acts only once the whole body has passed, so each message is handled once.
    if (last) {
      HttpMessage message = reqBody.getRequest();
      serialize(message);
    }
  }

  public int doResponseHeaders(HttpResponseProlog respProlog, HttpHeaders headers)
    throws ProxyletException
  {
    return 10000;
  }

  public void doResponseBody(HttpBody respBody, boolean last)
    throws ProxyletException
  {
    if (last) {
      HttpMessage message = respBody.getResponse();
      serialize(message);
    }
  }

  // serialize || keep the session alive
  private void serialize(HttpMessage message)
  {
    HttpSessionFacade session = (HttpSessionFacade) message.getSession();
    // A modified session is written in full. An unmodified one is only refreshed once its last
    // write is older than offset.
    if (session.getModified()) {
      // Registered before firing so that proxyletEvent below receives the event.
      message.registerProxyletEventListener(this);
      message.fireProxyletEvent(new SerializeEvent(this, message, session), true);
    }
    else {
      long lastSerializedTime = session.getLastSerializedTime();
      long timeSinceSerialization = System.currentTimeMillis() - lastSerializedTime;
      // E.g. offset 60000 ms and last write 61 s ago gives 61000 > 60000, so a keep-alive is
      // fired.
      if (timeSinceSerialization > offset) {
        // keep serialized session alive
        message.registerProxyletEventListener(this);
        message.fireProxyletEvent(new KeepAliveEvent(this, message, session), true);
      }
    }
  }

  /**
   * Failures are only logged; the message still goes on.
   */
  public void proxyletEvent(ProxyletEvent event)
  {
    if (event instanceof SerializeEvent) {
      SerializeEvent serEvent = (SerializeEvent) event;
      if (! serEvent.session.serialize(false))
        ctx.log("Failed to serialize session:" + serEvent.session.getId());
    }
    else if (event instanceof KeepAliveEvent) {
      KeepAliveEvent ka = (KeepAliveEvent) event;
      if (! ka.session.keepSerializedAlive()) 
        ctx.log("Failed to keep alive session:" + ka.session.getId());
    }
  }

  private static class SerializeEvent
    extends ProxyletEvent
  {
    private SerializeEvent(Object source, HttpMessage message,
                           HttpSessionFacade session)
    {
      super(source, message);
      this.session = session;
    }
    private HttpSessionFacade session;
  }

  private static class KeepAliveEvent
    extends ProxyletEvent
  {
    private KeepAliveEvent(Object source, HttpMessage message,
                           HttpSessionFacade session)
    {
      super(source, message);
      this.session = session;
    }
    private HttpSessionFacade session;
  }

   public void sessionCreated(HttpSessionEvent event)
    {}

  public void sessionDestroyed(HttpSessionEvent event)
  {
    HttpSessionFacade session = (HttpSessionFacade) event.getSession();
    // A destroyed session is passed true, unlike the false used on normal serialization in
    // proxyletEvent.
    if (session.serialize(true) == false) {
      // problem
      ProxyletContext ctx = session.getProxyletContext();
      ctx.log("Problem while handling the destroyed session:" + session.getId());
    }
  }

  /**
   * Taken from the runtime class, so a subclass reports its own name.
   */
  private String info = getClass().getName();
}
