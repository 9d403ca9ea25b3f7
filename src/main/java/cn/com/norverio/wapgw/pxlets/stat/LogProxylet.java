/*
 * Loads gateway logging settings from the proxylet configuration into static fields that
 * subclasses and other code read: header names, a bearer-type filter, a region-code table with its
 * switches and length limits, a version string, a reverse-DNS flag and a map of default values.
 * init stores the context, runs configuration once and then registers the instance as a config
 * listener, so each later configEvent re-runs the same load. Because the fields are static, the
 * most recent load by any instance sets them for all. getDefaultValue reads the map that
 * parserConfiguration builds from the paramDefaultConf.default text.
 */
package cn.com.norverio.wapgw.pxlets.stat;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * 记录日志信息， 个性化的日志处理类继承本类实现不同的日志功能
 * 
 */
public abstract class LogProxylet implements Proxylet, ProxyletConfigListener {
    /* 日志中记录MDN 、NAS_IP的http头字段名称 */
    public static String HEADERNAME_MDN = "X-Nx-Clid";
    /**
     * HEADERNAME_MDN and the NAS, BAR, WapGateway-ID and next-hop names are reassigned on each
     * load from LogProxylet.Header.* parameters whose defaults repeat these initial values;
     * nat_local_ip is never reassigned.
     */
    public static String HEADERNAME_NASIP = "X-NAS-IP";
    public static String HEADERNAME_NASID = "X-NAS-ID";
    public static String HEADERNAME_BAR = "X-BAR";
    public static String HEADERNAME_WAPID = "X-WapGateway-ID";
    public static String HEADERNAME_NATLOCALIP = "nat_local_ip";
    public static String VERSION = "1.2";
    public static String NEXT_HOP = "X-NEXT-HOP";
    public static String NEXT_HOP_RESULT = "X-NEXT-HOP-RESULT";

    // 承载类型过滤表
    public static Hashtable bearerFilter = new Hashtable();
    // ------地区代码转换表
    public static Hashtable regionCode = new Hashtable();
    // ------地区代码合法长度
    public static int REGIONCODE_MAXLENGTH = 0;
    public static int REGIONCODE_MINLENGTH = 0;
    // ------地区代码开关
    public static boolean REGIONCODE_SWITCH = false;
    // ------业务流量分类拆分开关
    public static boolean SPLITUA_SWITCH = false;

    /**
     * Replaced by a newly built map on each load rather than edited in place; volatile so
     * getDefaultValue sees the latest assignment.
     */
    public static volatile HashMap defaultValues = new HashMap();

    ProxyletContext ctx = null;

    /**
     * This method is called when the Proxylet is initialized.
     */
    public void init(ProxyletConfig config) throws ProxyletException {
        // Must come before configuration, since both configuration and parserConfiguration log
        // through ctx.
        ctx = config.getProxyletContext();

        configuration(config);

        // Registered after the first load, so configEvent only covers changes made after init.
        config.registerProxyletConfigListener(this);
    }

    /**
     * 读取一些特殊的配置项
     * 
     * @param configString
     *            -- 配置项列表，1行 = 1项
     */
    private void parserConfiguration(String configString) {
        // Rebuilt on every load, so a reload without paramDefaultConf.default leaves the map empty
        // instead of keeping old entries.
        HashMap _values = new HashMap();
        if (configString == null) {
            defaultValues = _values;
            return;
        }
        BufferedReader _input = new BufferedReader(new StringReader(configString));
        try {
            String _line = null;
            while ((_line = _input.readLine()) != null) {
                _line = _line.trim();
                if (_line.startsWith("#")) {
                    continue;
                }
                // StringTokenizer drops empty tokens, so a line needs text on both sides of a
                // colon: "k:v" gives 2 tokens and is kept, while "k:", ":v" and blank lines give
                // fewer and are skipped.
                StringTokenizer _st = new StringTokenizer(_line, ":");
                if (_st.countTokens() < 2) {
                    continue;
                }
                String _parameter = _st.nextToken().trim();
                // The key is the trimmed first token, but the value is the rest of the line after
                // the first colon, not trimmed: "name: 0:abc" stores key "name" with value "
                // 0:abc".
                _line = _line.substring(_line.indexOf(':') + 1);
                _values.put(_parameter, _line);
                if (ctx.isDebugEnabled()) {
                    ctx.debug("LogProxylet::" + _parameter + ":" + _line);
                }
            }
        }
        catch (Exception e) {
            // On a read error the entries parsed so far are still assigned below.
            ctx.warn("LogProxylet::Error when parserConfiguration " + e.toString());

        }
        defaultValues = _values;
    }

    /**
     * 读取一些特殊的配置项
     * 
     * @param key
     * @return
     */
    public static String getDefaultValue(String key) {
        // Only values of the form "0:text" count: for "0:abc" pos is 1, the prefix matches and
        // "abc" is returned; "0:" gives an empty string; "1:abc", "abc", ":abc" (pos 0) or a
        // missing key give null.
        String default_value = null;
        String value = (String) defaultValues.get(key);
        if (value != null) {
            int pos = value.indexOf(":");
            if (pos > 0 && value.substring(0, pos).equals("0")) {
                default_value = value.substring(pos + 1, value.length());
            }
            else {
                default_value = null;
            }
        }
        return default_value;
    }

    /**
     * 启动时控制是否开启了DNSReverseLookup，缺省为false
     */
    private static transient boolean reverseDnsLookup;

    /**
     * Holds LogProxylet.dnsReverseLookup from the latest load; false until a load runs.
     */
    public static boolean reverseDnsLookup() {
        return reverseDnsLookup;
    }

    /**
     * Reloads the configuration when the proxylet parameters change.
     */
    public void configEvent(ProxyletConfigEvent configEvent) throws ProxyletException {
        // Re-runs the whole load: region codes, header names, switches and defaults are replaced,
        // while bearer entries accumulate.
        ProxyletConfig config = configEvent.getProxyletConfig();

        configuration(config);
    }

    private void configuration(ProxyletConfig config) {
        // ---CT承载类型
        try {
            // bearerFilter is never cleared, so entries from earlier loads stay. Each line "a:b"
            // maps key "b" to "a". Lines without a colon are skipped.
            BufferedReader input = new BufferedReader(new StringReader(config.getStringParameter("ct.bearerfilter")));
            String line = null;
            while (input != null && (line = input.readLine()) != null) {
                line = line.trim();
                ctx.debug(getProxyletInfo() + " read bearer types: " + line);
                String[] str = line.split(":");
                if (str.length >= 2) {
                    bearerFilter.put(str[1], str[0]);
                }
            }
        }
        catch (Exception e) {
            // do nothing.
        }
        // ---CT地区代码转换
        try {
            // Unlike bearerFilter, this table is emptied first, so after a reload it holds only
            // the current ct.regioncode lines; a failure mid-read leaves it partly filled.
            regionCode.clear();
            BufferedReader input = new BufferedReader(new StringReader(config.getStringParameter("ct.regioncode")));
            String line = null;
            while (input != null && (line = input.readLine()) != null) {
                line = line.trim();
                if (ctx.isDebugEnabled()) {
                    ctx.debug(getProxyletInfo() + " read region code: " + line);
                }
                String[] str = line.split(":");
                // Exactly two parts are required, key first: "a:b" maps "a" to "b", while "a:b:c"
                // and lines without a colon are dropped.
                if (str != null && str.length == 2) {
                    regionCode.put(str[0], str[1]);
                }
            }
        }
        catch (Exception e) {
            ctx.warn("LogProxylet::Error when parserConfiguration " + e.toString());

        }
        // ---CT 开关与地区代码长度控制
        SPLITUA_SWITCH = config.getBooleanParameter("ct.splituseragent.switch", false);
        REGIONCODE_SWITCH = config.getBooleanParameter("ct.regioncode.switch", false);
        REGIONCODE_MAXLENGTH = config.getIntParameter("ct.regioncode.maxlength", 0);
        REGIONCODE_MINLENGTH = config.getIntParameter("ct.regioncode.minlength", 0);
        // ---CT

        HEADERNAME_MDN = config.getStringParameter("LogProxylet." + "Header." + "X-MDN", "X-Nx-Clid");
        HEADERNAME_NASIP = config.getStringParameter("LogProxylet." + "Header." + "NASIP", "X-NAS-IP");
        HEADERNAME_NASID = config.getStringParameter("LogProxylet." + "Header." + "NASID", "X-NAS-ID");
        HEADERNAME_BAR = config.getStringParameter("LogProxylet." + "Header." + "X-BAR", "X-BAR");
        HEADERNAME_WAPID = config.getStringParameter("LogProxylet." + "Header." + "X-WapGateway-ID", "X-WapGateway-ID");
        ctx.debug("X-WapGateway-ID header name is : " + HEADERNAME_WAPID);

        NEXT_HOP = config.getStringParameter("LogProxylet." + "Header." + "X-NEXT-HOP", "X-NEXT-HOP");
        NEXT_HOP_RESULT = config.getStringParameter("LogProxylet." + "Header." + "X-NEXT-HOP-RESULT",
                "X-NEXT-HOP-RESULT");

        // Missing parameter yields null, which parserConfiguration turns into an empty map.
        String logParamDefault = config.getStringParameter("paramDefaultConf." + "default", null);
        try {
            String logValue = config.getStringParameter("application.name");
            // Only an application.name of "Http Agent" in any case changes VERSION; no branch sets
            // it back, so once set it stays 2.0 across reloads, and an error reading the name is
            // ignored.
            if (null != logValue && logValue.equalsIgnoreCase("Http Agent")) {
                VERSION = "2.0";
            }
        }
        catch (Exception e) {
            // ignore
        }

        parserConfiguration(logParamDefault);

        reverseDnsLookup = config.getBooleanParameter("LogProxylet.dnsReverseLookup", false);
        ctx.log("LogProxylet.dnsReverseLookup = " + reverseDnsLookup);

    }

}
