/*
 * Converts an HttpCookie into a servlet Cookie, the reverse of CookieWrapper: name and value
 * always, and with full set the other attributes too, except that a null domain is not passed to
 * setDomain.
 */
package alcatel.tess.hometop.gateways.proxylet.http.servlet;

import com.caltarex.proxylet.http.HttpCookie;

import javax.servlet.http.Cookie;

/**
 * This class wraps a Cookie into a Servlet Cookie extension
 */

public class HttpCookieWrapper extends Cookie implements Cloneable {


    public HttpCookieWrapper(HttpCookie cookie, boolean full) {
        super(cookie.getName(), cookie.getValue());
        if (!full) {
            return;
        }
        if (cookie.getDomain() != null) {
            setDomain(cookie.getDomain());
        }
        setPath(cookie.getPath());
        setSecure(cookie.getSecure());
        setMaxAge(cookie.getMaxAge());
        setVersion(cookie.getVersion());
        setComment(cookie.getComment());
    }

}
