/*
 * JSP tag that prints the resource text for its key attribute, taking the locale from the session
 * attribute language and the bundle named properties. doEndTag gets the text through getString and
 * writes it to the page, so a failed lookup shows null? on the page instead of an error.
 */
package cn.com.norverio.wapgw.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class MessageTag extends TagSupport {
    private String key = null;

    public MessageTag() {
        super();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
  

    public int doEndTag() throws JspException {
        try {
            String ret = "";
            String language= (String)pageContext.getSession().getAttribute("language");
            String bname = "properties";
            String defaultValue = "null?";
            // Every branch calls getString with the same arguments, so any language value, or
            // none, ends in the same lookup.
            if(language!=null && language.equals("zh_CN")){
            	ret = getString(key, language, bname, defaultValue);
            }
            if(language!=null && language.equals("en_US")){
            	ret = getString(key, language, bname, defaultValue);
            }else{
            	ret = getString(key, language, bname, defaultValue);
            }           
            pageContext.getOut().print(ret);
        } catch (Exception ex) {
            // Only failures of the session access or the page write reach here, since getString
            // catches its own exceptions.
            throw new JspException(ex.getMessage());
        }
        return TagSupport.SKIP_BODY;
    }

    public static String getString(String key, String loc, String bname, String defaultValue) {
        try {
        	Locale local = null;
            if (loc != null) {
                // A value such as zh_CN is split at the first underscore into language zh and
                // country CN; a value with no underscore, or one starting with it, becomes the
                // language alone.
                if (loc.indexOf("_") > 0)
                    local = new Locale(loc.substring(0, loc.indexOf("_")), loc.substring(loc.indexOf("_") + 1));
                else {
                    local = new Locale(loc);
                }
            } else {
                // With no language in the session the JVM default locale is used.
                local = Locale.getDefault();
            }
            ResourceBundle bundles=ResourceBundle.getBundle(bname, local);
            return bundles.getString(key);
        } catch (Exception ex) {
            ex.printStackTrace();
            return defaultValue;
        }
    }

    public void release() {
    	super.release();
    }
}
