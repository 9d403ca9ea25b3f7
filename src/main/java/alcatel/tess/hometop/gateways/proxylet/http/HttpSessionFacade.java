/*
 * Holds one HTTP session's attributes, remote address and id, and timestamps, and ties the
 * session's end to a count of requests still using it. Attributes sit in a Hashtable whose monitor
 * also guards the modified flag and lastSerializedTime; every write, and any read of a value other
 * than a String or Integer, sets modified, so serialize writes only changed sessions. One static
 * DbaseSerializer, set by initSerializer, is shared by all sessions; while it is null, serialize,
 * keepSerializedAlive and deserialize return at once. destroy or close marks the session
 * destroyed, and the context's sessionDestroyed runs when msgCount is below one, either at that
 * point or from the requestReleased that brings it there.
 */
package alcatel.tess.hometop.gateways.proxylet.http;

import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletContext;
import alcatel.tess.hometop.gateways.utils.DbaseSerializer;
import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.http.HttpSession;

import java.util.Enumeration;

public class HttpSessionFacade
   implements HttpSession
{

   /**
    * Creation time is fixed here; lastAccessTime stays 0 until updateAccessedTime runs, and id_s
    * stays null until setId.
    */
   public HttpSessionFacade(String addr) 
   {
      this.clip = addr;
      this.creationTime = System.currentTimeMillis();
      this.attributes = new Hashtable();
   }

   /**
    * id_s is the key handed to the serializer, so setId must run before any serialize, keep-alive
    * or deserialize call.
    */
   public void setId(long id) {
      this.id = id;
      this.id_s = String.valueOf(id);
   }

   public long getId() { return id; }

   public void setRemoteAddr(String addr) { this.clip = addr; }

   public void setRemoteId(String remoteId) { this.clid = remoteId; }

   public long getCreationTime() { return creationTime;} 

   public long getLastAccessedTime() { return lastAccessTime; }

   public long getLastSerializedTime() 
   { 
      synchronized (attributes)
      {
         return lastSerializedTime; 
      }
   }

   public void updateAccessedTime() 
   {
      lastAccessTime = System.currentTimeMillis(); 
   }

   public Object getAttribute(Object key) 
   {
      return getAttribute(key, true);
   }
   
   /**
    * With considerModified false the value is read without touching the flag; with true, reading
    * for example a List attribute makes the next serialize(false) write the table, since the
    * caller may change the List in place.
    */
   public Object getAttribute(Object key, boolean considerModified) 
   {
      synchronized (attributes)
      { 
         Object value = attributes.get(key);
         if (!considerModified)
            return value;
         // only immutable values are safe to hand out without marking the session dirty
         if (modified == false && !(value instanceof String || value instanceof Integer))
            modified = true;
         return value;
      }
   }

   public Enumeration getAttributeNames() 
   { 
      synchronized (attributes)
      {
         return (Enumeration) attributes.keys();
      }
   } 

   public void  setAttribute(Object key, Object value) 
   {
      synchronized (attributes)
      {
         // A null value removes the key instead of storing it; removeAttribute sets modified in
         // that path too.
         if (value == null)
         {
            removeAttribute(key);
         }
         else
         {
            modified = true;
            attributes.put(key, value);
         }
      }
   }

   public Object removeAttribute(Object key) 
   {
      synchronized (attributes)
      {
         modified = true;
         return attributes.remove(key);
      }
   }

   public String getRemoteAddr() { return clip; }

   public String getRemoteHost() { return clip; }
   public void setRemoteHost(String addr) { this.clip = addr; }

   public String getRemoteId() { return clid; }

   public ProxyletContext getProxyletContext()     
   { 
      return (ProxyletContext)context; 
   }

   public void setProxyletContext(HttpProxyletContext ctx) 
   { 
      this.context = ctx; 
   }

   /**
    * While context.invalidateSession runs, destroying is true so incrementMsgCount ignores
    * requests started during invalidation; removeState true makes a later serialize(true) delete
    * the stored state.
    */
   public void destroy()
   {
      synchronized (this)
      {
         if (destroyed == false)
         {
            destroying = true;
            context.invalidateSession(this);
            destroying = false;
            destroyed = true;
            removeState=true;
         }
         if (msgCount < 1)
         {
            context.sessionDestroyed (this); 
         }
      }
   }

   /**
    * msgCount changes under lock because incrementMsgCount does not take this monitor; for example
    * a destroyed session with one request left drops to 0 here and triggers sessionDestroyed.
    */
   public synchronized void requestReleased () 
   {
      synchronized(lock)
      {
         msgCount--;
      }
      if (destroyed && (msgCount < 1))
      {
         context.sessionDestroyed (this); 
      }
   }

   /**
    * close(true) clears removeState so serialize(true) writes modified attributes instead of
    * deleting them; close(false) leaves the stored entry to be removed.
    */
   public synchronized void close(boolean serialize)
   {
      destroyed = true;
      removeState=!serialize;
      if (msgCount < 1 && context!=null)
      {
         context.sessionDestroyed (this); 
      }
   }

   public void incrementMsgCount () 
   {
      // Requests that arrive while destroy is invalidating the session are not counted, so they
      // cannot hold off sessionDestroyed.
      if (destroying)
         return;

      synchronized(lock) 
      {
         msgCount++;
      }
   }

   /**
    * Stored entries get a max age of dbMaxAge plus dbOffset, e.g. 1800 and 60 give 1860. Any
    * earlier serializer is closed first; on failure serializer stays null, so later serialization
    * calls return without touching storage.
    */
   public static boolean initSerializer(String dbHost, int dbPort, int networkTimeout) 
   {
      int sessionMaxAge = dbMaxAge + dbOffset;
      try {
         HttpSessionFacade.closeSerializer();
         serializer = new DbaseSerializer(dbHost, dbPort, networkTimeout, sessionMaxAge, true);
         Traces.def.logInfo("Session Serializer initialized ("+dbHost+", "+dbPort+", "+networkTimeout+", "+sessionMaxAge+")");
         return true;
      } catch (Throwable e) {
         Traces.def.logWarn("Cannot initialize the Session Serializer ("+dbHost+", "+dbPort+", "+networkTimeout+", "+sessionMaxAge+")", e);
         serializer = null;
         return false;
      }
   }

   public static void closeSerializer()
   {
      if (serializer != null)
      {
         serializer.close();
         serializer = null;
      }
   }

   /**
    * Not closed: write only if modified. Closed with removeState: write null to delete the entry.
    * Closed and modified: write the table. Otherwise nothing is written. Success clears modified;
    * any throwable zeroes lastSerializedTime and sets modified so the next call tries again.
    */
   public synchronized boolean serialize(boolean closed)
   {
      if (serializer == null)
      {
         return false;
      }
     synchronized (attributes)
      {
         try
         {
            if (! closed)
            {
               if (modified)
               {
                  serializer.serialize (id_s, attributes);
                  lastSerializedTime = System.currentTimeMillis();
                  if (Traces.def.isEnabled(7))
                     Traces.def.logDebug ("Serialized session:"+id_s);
               }
               else
               {
                  if (Traces.def.isEnabled(7))
                     Traces.def.logDebug ("No Need to serialize session:"+id_s);
               }

            }
            else
            {
               if (this.removeState)
               {
                  serializer.serialize (id_s, null);
                  lastSerializedTime = System.currentTimeMillis();
                  if (Traces.def.isEnabled(7))
                     Traces.def.logDebug ("Removed closed session:"+id_s+" from Db");
               }
               else if (modified)
               {
                  serializer.serialize (id_s, attributes);
                  lastSerializedTime = System.currentTimeMillis();
                  if (Traces.def.isEnabled(7))
                     Traces.def.logDebug ("Serialized closed session:"+id_s);
               }
               else
               {
                  if (Traces.def.isEnabled(7))
                     Traces.def.logDebug ("No Need to serialize or remove closed session:"+id_s);
               }
            }
            modified = false;
            return true;
         }
         catch (Throwable t)
         {
            Traces.def.logWarn ("Exception while serializing session:"+id_s, t);
            lastSerializedTime = 0;
            modified = true;
            return false;
         }
      }
   }

   /**
    * A false or throwing keep-alive sets modified and zeroes lastSerializedTime, so the next
    * serialize writes the whole table again rather than relying on the stored copy.
    */
   public boolean keepSerializedAlive() 
   {
      if (serializer == null)
      {
         return true;
      }
      synchronized (attributes)
      {
         try
         {
            if (serializer.keepAlive (id_s) == true)
            {
               lastSerializedTime = System.currentTimeMillis();
               if (Traces.def.isEnabled(7))
                  Traces.def.logDebug ("Kept alive session:"+id_s);
               return true;
            }
            else
            {
               modified = true;
               lastSerializedTime = 0;
               if (Traces.def.isEnabled(7))
                  Traces.def.logDebug ("Could not do keep-alive on session:"+id_s);
               return false;
            }
         }   
         catch (Throwable t)
         {
            Traces.def.logNotice ("Exception while performing keepAlive on session:"+id_s);
            modified = true;
            lastSerializedTime = 0;
            return false;
         }
      }
   }

   /**
    * With no serializer the current attributes are kept and true is returned. modified is set
    * first so whatever is loaded is written back on the next serialize. A null result empties the
    * table but still returns true; a throwable installs a fresh empty table and returns false.
    */
   public boolean deserialize()
   {
      if (serializer == null)
      {
         return true;
      }
      lastSerializedTime = 0;
      modified = true;
      try
      {
         Object o = serializer.deserialize (id_s);
         if (o != null)
         {
            attributes = (Hashtable)o;
            if (Traces.def.isEnabled(7))
               Traces.def.logDebug ("UnSerialized session:"+id_s);
            return true;
         }
         else
         {
            attributes.clear();
            if (Traces.def.isEnabled(7))
               Traces.def.logDebug ("Failed to UnSerialize session:"+id_s);
            return true;
         }
      }
      catch (Throwable t)
      {
         Traces.def.logNotice ("Exception while unserializing session:"+id_s, t);
         attributes = new Hashtable();
         return false;
      }
   }

   public boolean getModified()
   {
      synchronized (attributes)
      {
         return modified;
      }
   }

   public void setModified (boolean value)
   {
      synchronized (attributes)
      {
         modified = value;
      }
   }

   /**
    * The live serializer's max age is reset to the new sum right away; setDbOffset below does the
    * same for the other part.
    */
   public static void setDbMaxAge (int age)
   {
      dbMaxAge = age;
      if (serializer != null)
         serializer.setMaxAge(dbMaxAge+dbOffset);
   }
   

   public static int getDbMaxAge ()
   {
      return dbMaxAge;
   }

   public static void setDbOffset (int offset)
   {
      dbOffset = offset;
      if (serializer != null)
         serializer.setMaxAge (dbMaxAge+dbOffset);
   }

   private long           id;
   private String         id_s;
   private long           creationTime;
   private long           lastAccessTime;
   private long           lastSerializedTime;
   private String         clip;
   private String         clid;
   private Hashtable     attributes;
   private HttpProxyletContext context;
   private boolean        destroyed;
   
   /**
    * Number of requests currently holding the session, changed only under lock.
    */
   private int         msgCount=0;
   /**
    * Starts true so a new session is written on its first serialize.
    */
   private boolean     modified = true;
   /**
    * Starts true so a closed session whose close or destroy did not ask to keep state is deleted
    * from storage.
    */
   private boolean     removeState = true;
   /**
    * A zero-length array used only as the monitor for msgCount.
    */
   private byte[]      lock = new byte[0];
   private boolean     destroying = false;

   /**
    * Shared by every session instance; replaced or cleared by initSerializer and closeSerializer.
    */
   private static DbaseSerializer serializer;
   private static int dbMaxAge = 0;
   private static int dbOffset = 0;

}
