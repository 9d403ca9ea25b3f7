/*
 * Contract for checking a proposed property value for a given module, instance, property and
 * command.
 */
package alcatel.tess.hometop.gateways.mgmt.manager;

public interface PropValInterface {
	public String isValueValid(String moduleName, String instance,
			boolean hasInstance, String propName, String command,
			String propValue);
}
