/*
 * Adapts the proxylet HttpSession to the servlet HttpSession interface by forwarding attribute and
 * timing calls to the wrapped session. The legacy value methods (getValue, putValue, removeValue,
 * getValueNames) go through the attribute methods, invalidate maps to destroy, and calls with no
 * counterpart throw a RuntimeException.
 */
package alcatel.tess.hometop.gateways.proxylet.http.servlet;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * This class wraps a HttpSession into a Servlet HttpSession
 */

public class HttpSessionWrapper implements HttpSession {

    /**
     * The session all calls forward to; set once in the constructor and handed back by getSession.
     */
    private com.caltarex.proxylet.http.HttpSession httpSession;

    public HttpSessionWrapper(com.caltarex.proxylet.http.HttpSession session) {
        httpSession = session;
    }


    /**
     * Returns the wrapped proxylet session, for code that needs methods this servlet interface
     * does not cover.
     */
    public com.caltarex.proxylet.http.HttpSession getSession() {
        return httpSession;
    }


    /**
     * @see javax.servlet.http.HttpSession#getAttribute(String name)
     */
    public Object getAttribute(String arg0) {
        return httpSession.getAttribute(arg0);
    }

    /**
     * @see javax.servlet.http.HttpSession#getAttributeNames()
     */
    public Enumeration getAttributeNames() {
        return httpSession.getAttributeNames();
    }

    /**
     * @see javax.servlet.http.HttpSession#getCreationTime ()
     */
    public long getCreationTime() {
        return httpSession.getCreationTime();
    }

    /**
     * @see javax.servlet.http.HttpSession#getId ()
     */
    public String getId() {
        // No session id is exposed; the call always throws.
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpSession#getLastAccessedTime ()
     */
    public long getLastAccessedTime() {
        return httpSession.getLastAccessedTime();
    }

    /**
     * @see javax.servlet.http.HttpSession#getMaxInactiveInterval ()
     */
    public int getMaxInactiveInterval() {
        // The timeout cannot be read or set here; both interval methods always throw.
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpSession#getServletContext ()
     */
    public ServletContext getServletContext() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpSession#getSessionContext ()
     */
    public HttpSessionContext getSessionContext() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpSession#getValue(String)
     */
    public Object getValue(String arg0) {
        // Delegates to getAttribute so the legacy name and the attribute name always give the same
        // value.
        return getAttribute(arg0);
    }

    /**
     * @see javax.servlet.http.HttpSession#getValueNames ()
     */
    public String[] getValueNames() {
        // Walks the attribute names twice: the first pass only counts them to size the array, the
        // second fills it. With three attributes, length becomes 3 and indexes 0 to 2 are written.
        Enumeration names = getAttributeNames();
        int length = 0;
        while (names.hasMoreElements()) {
            names.nextElement();
            length++;
        }
        String result[] = new String[length];
        names = getAttributeNames();
        int index = 0;
        while (names.hasMoreElements()) {
            result[index++] = (String) names.nextElement();
        }
        return result;
    }

    /**
     * @see javax.servlet.http.HttpSession#invalidate ()
     */
    public void invalidate() {
        // Servlet invalidation maps to destroying the underlying session; what destroy releases is
        // up to that session.
        httpSession.destroy();
    }

    /**
     * @see javax.servlet.http.HttpSession#isNew ()
     */
    public boolean isNew() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpSession#putValue(String name, Object value )
     */
    public void putValue(String arg0, Object arg1) {
        // Routes through setAttribute so both spellings store into the same wrapped session.
        setAttribute(arg0, arg1);
    }

    /**
     * @see javax.servlet.http.HttpSession#removeAttribute(String name)
     */
    public void removeAttribute(String arg0) {
        httpSession.removeAttribute(arg0);
    }

    /**
     * @see javax.servlet.http.HttpSession#removeValue(String name)
     */
    public void removeValue(String arg0) {
        // Same removal path as removeAttribute, so the two methods cannot diverge.
        removeAttribute(arg0);
    }

    /**
     * @see javax.servlet.http.HttpSession#setAttribute(String name, Object value )
     */
    public void setAttribute(String arg0, Object arg1) {
        httpSession.setAttribute(arg0, arg1);
    }

    /**
     * @see javax.servlet.http.HttpSession#setMaxInactiveInterval(int)
     */
    public void setMaxInactiveInterval(int arg0) {
        throw new RuntimeException("Unsupported method");
    }
}
