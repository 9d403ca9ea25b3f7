/*
 * Keeps a Config whose properties mirror a set of PropValue entries, each tagged with a module and
 * a private or public flag. The constructor loads the first set without notifying listeners, and
 * the public updateProperties applies a later set and then notifies them. Each entry sets or
 * removes a string or table property. A side map records which module last set each name, so
 * another module cannot override a value set by this config's own module.
 */
package com.caltarex.mgmt.reporter;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.bos.TableValue;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class ProxyConfig extends Config {
    public ProxyConfig(String name, Set values) throws ConfigException {
        // The underlying Properties start empty, so the initial contents come only from values.
        super(new Properties(), name);
        updateProperties(values, false);
    }

    public void updateProperties(Set values) throws ConfigException {
        updateProperties(values, true);
    }

    @SuppressWarnings("unchecked")
    private void updateProperties(Set values, boolean notify) throws ConfigException {
        try {
            for (PropValue pv : (Set<PropValue>) values) {
                updateProperty(pv.getModule(), pv.getInstance(), pv.isPrivate(), pv.getName(), pv.getValue());
            }
            if (notify) {
                notifyListeners();
            }
        } finally {
            // This runs in finally, so change history is cleared even when an entry throws
            // ConfigException; entries applied before the failure stay set.
            clearChangeHistory();
        }
    }

    @SuppressWarnings("unchecked")
    private void updateProperty(String module, String instance, boolean isPrivate, String name, Object value) throws ConfigException {
        if (value instanceof String) {
            String val = (String) value;
            // An empty string removes the property and its module entry without the ownership
            // check below.
            if (val.length() > 0) {
                // Example: in a config named "A", if x was set by module "A", an entry for x from
                // module "B" is skipped, while one from "A" replaces it.
                if (getProperty(name) != null && !module.equals(getName())
                        && propertyModules.get(name).equals(getName())) {
                    return; // a value set by this config's own module is not overridden by another module
                }
                if (isPrivate) {
                    setPrivateProperty(name, val);
                }
                else {
                    setPublicProperty(name, val);
                }                
                propertyModules.put(name, module);
            }
            else {
                if (isPrivate) {
                    removePrivateProperty(name);
                }
                else {
                    removePublicProperty(name);
                }
                propertyModules.remove(name);
            }
        }
        else { // tablevalue
            // Any non-String value is cast to TableValue; an empty table removes the property just
            // as an empty string does.
            TableValue tv = (TableValue)value;
            if (tv.isEmpty()) {
                if (isPrivate) {
                    removePrivateProperty(name);
                }
                else {
                    removePublicProperty(name);
                }
                propertyModules.remove(name);
            } else {
                Vector table = tv.getTable();
                if (isPrivate) {
                    setPrivateTable(name, table);
                } else {
                    setPublicTable(name, table);
                }
                propertyModules.put(name, module);
            }
        }
    }
    
    /**
     * Maps each property name to the module that last set it.
     */
    private Hashtable propertyModules = new Hashtable();
}
