package alcatel.tess.hometop.gateways.proxylet.service.client;

/**
 * You will find here client defined constants
 */
public class PxletClientConstants 
{
    /** Attribute Name used to store original response size (before proxylets treatements)
     */
    public static final Object RSPATTR_ORIG_SIZE = new Object();

    /** Attribute Name used to store original response status code (before proxylets treatements)
     */
    public static final Object RSPATTR_ORIG_STATUS = new Object();
}
