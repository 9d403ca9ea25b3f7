package alcatel.tess.hometop.gateways.proxylet.engine.http;

import alcatel.tess.hometop.gateways.proxylets.utils.SessionSerializerProxylet;

import com.caltarex.proxylet.ProxyletConfig;

/**
 * Miscellaneous HTTP proxylets utility methods/variables
 *
 */
public class HttpProxyletUtils {
	/** Proxylet parameter value which identifies a request proxylet type */
	public static final String PARAM_VALUE_TYPE_REQUEST = "RequestProxylet";
	/** Proxylet parameter value which identifies a response proxylet type */
	public static final String PARAM_VALUE_TYPE_RESPONSE = "ResponseProxylet";
	/**
	 * Fully qualified class name of SessionSerializerProxylet.
	 */
	public static final String SERIALIZATION_PXLET_NAME = SessionSerializerProxylet.class.getName();

	/**
	 * True only when "proxylet.type" equals "RequestProxylet" exactly. A missing parameter gives
	 * false.
	 */
	public static boolean isRequestProxylet (ProxyletConfig config) {
		return PARAM_VALUE_TYPE_REQUEST.equals(config.getStringParameter("proxylet.type",
				null));
	}

	/**
	 * A config can never match both types, but it can match neither.
	 */
	public static boolean isResponseProxylet (ProxyletConfig config) {
		return PARAM_VALUE_TYPE_RESPONSE.equals(config.getStringParameter("proxylet.type",
				null));
	}
}
