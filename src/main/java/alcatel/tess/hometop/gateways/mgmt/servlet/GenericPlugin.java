/*
 * Makes the management library's servlet plugin available under this package without changing its
 * behaviour.
 */
package alcatel.tess.hometop.gateways.mgmt.servlet;

public class GenericPlugin extends com.caltarex.mgmt.servlet.GenericPlugin {
	
}
