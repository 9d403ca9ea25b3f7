/*
 * Copies chosen parameters from a ProxyletConfig into a new Config under a key prefix and uses
 * that copy to push values to a ConfigListener. The notify overloads build the copy, register the
 * listener with the pattern "*" and notify it at once. Those taking a ProxyletConfigEvent copy
 * only the event's changed parameters, and overloads without a prefix use "pxlet.0.", the prefix
 * OracleConnectionPool also checks.
 */
package cn.com.norverio.wapgw.utils;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;

public class ProxyletConfigAdapter {
    public static final String DEFAULT_PREFIX = "pxlet.0.";

    /**
     * Names the ProxyletConfig lacks come back as null and are skipped, so with pn {"a", "b"} and
     * only "a" set, the result holds just "pxlet.0.a" under the default prefix.
     */
    public static Config adapt(ProxyletConfig proxyletConfig, String[] pn, String prefix) throws ProxyletException {
        Config config = new Config();

        for (int i = 0; i < pn.length; i++) {
            String parameterName = pn[i];
            String parameterValue = proxyletConfig.getStringParameter(parameterName, null);
            if (null != parameterValue) {
                config.setProperty(prefix + parameterName, parameterValue);
            }
        }

        return config;
    }

    public static void notiryConfigListener(ProxyletConfig proxyletConfig, String[] pn, String prefix, ConfigListener listener) throws ProxyletException {
        try {
            Config config = adapt(proxyletConfig, pn, prefix);
            config.registerListener(listener, "*");
            config.notifyListeners();

        } catch (ConfigException e) {
            // ConfigException is rethrown wrapped, so callers deal only with ProxyletException.
            throw new ProxyletException(e);
        }
    }

    public static void notiryConfigListener(ProxyletConfig proxyletConfig, String[] pn, ConfigListener listener) throws ProxyletException {
        notiryConfigListener(proxyletConfig, pn, DEFAULT_PREFIX, listener);
    }

    /////////////////////////////////////////////////////////////////
    // Handle ProxyletConfigEvent
    public static void notiryConfigListener(ProxyletConfigEvent event, String prefix, ConfigListener listener) throws ProxyletException {
        // Only the parameters the event reports as changed are passed on.
        notiryConfigListener(event.getProxyletConfig(), event.getChangedParameters(), prefix, listener);
    }

    public static void notiryConfigListener(ProxyletConfigEvent event, ConfigListener listener) throws ProxyletException {
        notiryConfigListener(event.getProxyletConfig(), event.getChangedParameters(), DEFAULT_PREFIX, listener);
    }
}
