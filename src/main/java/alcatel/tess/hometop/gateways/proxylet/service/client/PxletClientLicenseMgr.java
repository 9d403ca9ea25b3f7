/*
 * Gates the outgoing HTTP client requests of proxylet components on a license and counts how many
 * each licensed component sends. maySendRequest is called first: for a licensed component it
 * obtains a license on the component id plus ".Output", registers this singleton as the throughput
 * listener, and creates a zero counter. sendRequest then increments that counter, and
 * getThroughputCounter reads it back for the license manager. handleEvent reacts to license
 * events, and the expiry of a license obtained here ends the process. The counters and license ids
 * live in static tables shared by all callers, and the counter table doubles as the lock.
 */
package alcatel.tess.hometop.gateways.proxylet.service.client;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.licensemgr.interfaces.LicenseMgr;
import com.caltarex.licensemgr.interfaces.LicenseMgrEvent;
import com.caltarex.licensemgr.interfaces.LicenseMgrFactory;
import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.licensemgr.interfaces.ThroughputListener;
import com.caltarex.licensemgr.utils.PxletLicenseHelper;

import java.util.Hashtable;

public class PxletClientLicenseMgr implements ThroughputListener
{
  /**
   * Created lazily by getPxletClientLicenseMgr and handed to the license manager as the listener
   * for every license obtained in maySendRequest.
   */
  private static PxletClientLicenseMgr licenseMgr = null;
  private static final String PX_CLIENT_SUFFIX = ".Output";
  /**
   * Maps componentId + ".Output" to its request count; a key is present only once a license was
   * obtained for it, so sendRequest ignores components without an entry.
   */
  private static Hashtable componantCounters = new Hashtable(1);
  /**
   * Maps each obtained license id back to its component id, so handleEvent can tell which
   * expirations concern licenses taken here.
   */
  private static Hashtable licenseIds = new Hashtable(1);
  private static Long ZERO = new Long(0);

  private PxletClientLicenseMgr()
  {
  }

  public static PxletClientLicenseMgr getPxletClientLicenseMgr()
  {
    if (licenseMgr == null)
    {
      licenseMgr =  new PxletClientLicenseMgr();
    }
    return licenseMgr;
  }

  /**
   * Returns true when the component may send, either because it is not licensed at all or because
   * a license is already held or was just obtained; throws when a licensed component cannot get
   * one, and returns false only for a null id.
   */
  public static boolean maySendRequest(String componantId) throws NoValidLicenseException
  {
    if (componantId == null)
      return false;

    PxletClientLicenseMgr pxletClientLicenseMgr = getPxletClientLicenseMgr();
    LicenseMgr licenseManager = LicenseMgrFactory.getLicenseManager();

      if (licenseManager.isLicensed(componantId, null)) {
      
      synchronized(componantCounters) {
        String counterKey = componantId + PX_CLIENT_SUFFIX;
        Long componantCounter = (Long) componantCounters.get(counterKey);
        
	// An existing counter means a license was already obtained for this component, so no new
	// license request is made.
	if (componantCounter != null)
          return true;
        
	Integer licenseId = null;
	// Any failure from the license manager is swallowed and treated like a null id, which produces
	// the NoValidLicenseException below.
	try {
	  licenseId = licenseManager.haveLicenseFor(counterKey, null, pxletClientLicenseMgr);
	}
	catch (Exception e) {
	}
        
	if (licenseId == null) {
	  throw new NoValidLicenseException("No valid http client license for proxylet: "+PxletLicenseHelper.getClassNameForComponantId(componantId) + " with id: "+componantId);
	}
	
        // Both entries are written under the same lock that guarded the lookup, so two threads
        // cannot both request a license for one component.
        licenseIds.put(licenseId, componantId);
        componantCounters.put(counterKey, ZERO);
      }
    }
    else {
      Tracer tracer = TracerManager.getTracer();
      if (tracer.isEnabled(7))
        tracer.logDebug("Componant: " +  componantId + " is not licensed. Sending request allowed");      
      return true;
    }
    return true;
  }

  /**
   * Counts one request for a component that passed maySendRequest; it does nothing when no counter
   * exists, for instance for an unlicensed component.
   */
  public static void sendRequest(String componantId) {

    synchronized(componantCounters) {
      String counterKey = componantId + PX_CLIENT_SUFFIX;
      Long counterObj = (Long) componantCounters.get(counterKey);
      if (counterObj == null)
	return;
      
      long counter = counterObj.longValue();
      
      // Wraps instead of overflowing: a count of Long.MAX_VALUE becomes 0 on the next request
      // rather than going negative.
      if (counter == Long.MAX_VALUE) {
	counter = 0;
      }
      else {
	counter++;
      }
      componantCounters.put(counterKey, new Long(counter));
    }    
  }

  public void handleEvent(LicenseMgrEvent event) {
    try {
      Tracer tracer = TracerManager.getTracer();
      int eventType = event.getEventType();
      // Event type 2 is logged and ignored; type 1 is handled as an expiration; every other type
      // is only logged.
      if (eventType == 2) {
	if (tracer.isEnabled(7))
	  tracer.logDebug("Received cancel event. Nothing to do");
	return;
      } else if (eventType == 1) {
	// Only license ids recorded by maySendRequest count as managed here; other ids fall to the
	// debug branch.
	String proxylet = (String) licenseIds.get(event.getEventLicenseId());
	if (proxylet != null) {
    if (tracer.isEnabled(3))
      tracer.logErr("Release License [" + event.getEventLicenseId() + "]. License for proxylet: "+PxletLicenseHelper.getClassNameForComponantId(proxylet) + " with id: "+proxylet+" expired. Shutting down");
	  LicenseMgr lm = LicenseMgrFactory.getLicenseManager();
	  lm.releaseLicenseFor(event.getEventLicenseId());
	  // The license is released before System.exit(-1), so the process stops once any managed
	  // license expires.
	  System.exit(-1);
	  return;
	}
	else {
	  if (tracer.isEnabled(7))
	    tracer.logDebug("Received expiration event [" + eventType + "] on licenseId [" + event.getEventLicenseId()
	    + "]. License not managed by PxletClientLicenseMgr. Nothing to do");
	  return;
	}
      } else {
	if (tracer.isEnabled(7)) {
	  tracer.logNotice("EventType [" + eventType + "] on licenseId [" + event.getEventLicenseId() + "] for proxylet [" + licenseIds.get(event.getEventLicenseId()) +"] EventMsg ["+event.getEventMsg()+"]");
	}
	return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Looks up the key exactly as given; the stored keys carry the ".Output" suffix, which is the
   * same string passed to haveLicenseFor, and an unknown key or an empty table yields 0.
   */
  public long getThroughputCounter(String componantId)
  {
    if (componantCounters.size() == 0)
      return 0;

    synchronized(componantCounters) {
      Long componantRequestCounter = (Long) componantCounters.get(componantId);
      if (componantRequestCounter == null)
        return 0;
      
      return componantRequestCounter.longValue();  
    }
  }
}
