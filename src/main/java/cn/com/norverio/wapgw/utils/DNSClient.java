/*
 * Resolves host names to address arrays for one HTTP request, using the DNS client from
 * DNSClientFactory and caching each answer as a request attribute keyed "dns.result." plus the
 * host. A failed lookup is cached as a shared empty array, and getIpAddr turns both fresh and
 * cached failures into null. IPv4 and IPv6 literals bypass DNS and the cache, and getHostName does
 * reverse lookups with no caching. One instance is created lazily under a lock and shared.
 */
package cn.com.norverio.wapgw.utils;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.IPv6Utils;

import cn.com.norverio.wapgw.pxlets.stat.LogObject;

import com.caltarex.proxylet.dns.DNSClientFactory;
import com.caltarex.proxylet.http.HttpRequest;

/**
 * 提供DNS解析，并在请求属性中缓存解析结果
 */
public class DNSClient {
    private com.caltarex.proxylet.dns.DNSClient dnsClient = null;
    private Tracer logger = TracerManager.getTracer("pxlet");
    /**
     * Sentinel: a null attribute means the host was not looked up in this request, a zero-length
     * array means it was looked up and failed.
     */
    private static String[] NEGATIVE_RESULT = new String[0];
    private static Object lock = new Object();
    private static DNSClient instance = null;

    /**
     * 获得线程安全的实例
     * 
     * @return
     */
    public static DNSClient getInstance() {
        // The lock makes the null check and creation atomic, so concurrent first calls still build
        // only one instance and one DNS client.
        synchronized (lock) {
            if (instance == null) {
                instance = new DNSClient();
            }
        }
        return instance;
    }

    /**
     * init
     */
    private DNSClient() {
        this.dnsClient = DNSClientFactory.newDNSClient();
        // Falls back to the default tracer when the "pxlet" tracer is not available.
        if (this.logger == null) {
            this.logger = TracerManager.getTracer();
        }
        logger.logWarn("Initialized: " + DNSClient.class.getName());
    }

    /**
     * get IP address by domain, querying the DNS stack when the cache has no entry
     * 
     * @param host
     * @param request
     * @return
     */
    public String[] getIpAddr(String host, HttpRequest request) {
        return getIpAddr(host, request, true);
    }

    /**
     * get IP address by domain
     * 
     * @param host
     * @param request
     * @param saveNegative
     *            -- if false, only the cache is consulted
     * @return
     */
    public String[] getIpAddr(String host, HttpRequest request, boolean saveNegative) {

        // check ip address first
        String result[] = null;
        if (LogObject.isIPv4LiteralAddress(host)) {
            result = new String[1];
            result[0] = host;
            return result;
        }
        if (IPv6Utils.isIPv6(host)) {
            result = new String[1];
            result[0] = LogObject.removeIPv6UrlSquareBrackets(host);
            return result;
        }

        // check cache
        String key = "dns.result." + host;
        // The cache lives in this request's attributes, so it is not shared between requests.
        result = (String[]) request.getAttribute(key);

        if (null != result) {
            if (0 == result.length) {
                if (logger.isEnabled(7)) {
                    String msg = " DNSClient - Found negative result from cache. host = " + host;
                    logger.logDebug(msg);
                }
                return null;
            }
            else {
                if (logger.isEnabled(7)) {
                    String msg = " DNSClient - Found ip address from cache. host = " + host + ", ip = ";
                    for (int i = 0; i < result.length; i++) {
                        msg += (result[i] + " ");
                    }
                    logger.logDebug(msg);
                }
                return result;
            }
        }

        // cache only, no stack query
        if (!saveNegative) {
            // With saveNegative false, a null return can mean either a cached failure or a host
            // not yet looked up in this request.
            return null;
        }

        // dns stack query
        result = dnsClient.getHostByName(host);

        // no result
        if (null == result || 0 == result.length) {
            // save to cache
            request.setAttribute(key, NEGATIVE_RESULT);
            // Because the sentinel is stored, a repeat call for this host in the same request
            // returns null from the cache without querying DNS again.
            if (logger.isEnabled(7)) {
                String msg = " DNSClient - save negative result into cache. host = " + host;
                logger.logDebug(msg);
            }
            return null;
        }

        // has result
        request.setAttribute(key, result);
        if (logger.isEnabled(7)) {
            String msg = " DNSClient - Found ip address from stack. host = " + host + ", ip = ";
            for (int i = 0; i < result.length; i++) {
                msg += (result[i] + " ");
            }
            logger.logDebug(msg);
        }
        return result;
    }

    /**
     * get host name by ip
     * 
     * @param ip
     * @return
     */
    public String[] getHostName(String ip) {
        // Unlike getIpAddr, each call queries the DNS client and nothing is stored; an empty
        // answer becomes null.
        String result[] = null;

        // dns stack query
        result = dnsClient.getHostByAddr(ip);

        // no result
        if (null == result || 0 == result.length) {
            return null;
        }
        else {
            if (logger.isEnabled(7)) {
                String msg = " DNSClient - Found ip address from stack. ip = " + ip + ", hostnames = ";
                for (int i = 0; i < result.length; i++) {
                    msg += (result[i] + " ");
                }
                logger.logDebug(msg);
            }
            return result;
        }
    }

}
