/*
 * Classifies a proxylet by comparing the "proxylet.type" parameter of its config against three
 * fixed names.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import com.caltarex.proxylet.ProxyletConfig;

public class SmsProxyletUtils {
    public static final String PARAM_VALUE_TYPE_DELIVER_MESSAGE = "DeliverMessageProxylet";
    public static final String PARAM_VALUE_TYPE_DELIVER_REPORT = "DeliverReportProxylet";
    public static final String PARAM_VALUE_TYPE_SUBMIT_MESSAGE = "SubmitMessageProxylet";

    public static boolean isDeliverMessageProxylet(ProxyletConfig config)
    {
        // Calling equals on the constant makes an absent parameter, returned as the null default,
        // give false; matching is exact and case-sensitive.
        return PARAM_VALUE_TYPE_DELIVER_MESSAGE.equals(
            config.getStringParameter(
                "proxylet.type",null
            )
        );
    }

    public static boolean isDeliverReportProxylet(ProxyletConfig config)
    {
        return PARAM_VALUE_TYPE_DELIVER_REPORT.equals(
            config.getStringParameter(
                "proxylet.type",null
            )
        );
    }

    public static boolean isSubmitMessageProxylet(ProxyletConfig config)
    {
        return PARAM_VALUE_TYPE_SUBMIT_MESSAGE.equals(
            config.getStringParameter(
                "proxylet.type",null
            )
        );
    }

}
