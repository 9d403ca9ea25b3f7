/*
 * Copies a servlet Cookie into an HttpCookie: name and value always, and only when full is true
 * also domain, path, secure flag, max age, version and comment.
 */
package alcatel.tess.hometop.gateways.proxylet.http.servlet;

import com.caltarex.proxylet.http.HttpCookie;

import javax.servlet.http.Cookie;

/**
 * This class wraps a Servlet Cookie into an HttpCookie
 */

public class CookieWrapper extends HttpCookie {

    public CookieWrapper(Cookie cookie, boolean full) {
        super(cookie.getName(), cookie.getValue());
        if (!full) {
            return;
        }
        setDomain(cookie.getDomain());
        setPath(cookie.getPath());
        setSecure(cookie.getSecure());
        setMaxAge(cookie.getMaxAge());
        setVersion(cookie.getVersion());
        setComment(cookie.getComment());
    }
}
