/*
 * Fills an HttpProxyletContext from a contexts XML document. The document is parsed once by
 * parse(InputSource) and kept; parse(HttpProxyletContext) is then called for each context to find
 * its element by ID and apply it. Tags under a context element set its name, description,
 * listeners created by reflection, init parameters and next hop, plus request and response chains
 * of proxylets built by parseProxylet. The held document and the proxylet counter are shared
 * state: parse(InputSource) must run first and restarts numbering at 1, while later per-context
 * calls keep counting, so proxylet IDs differ across all contexts of one document.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.xml.http;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEnv;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.FalseCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletChain;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletContext;
import alcatel.tess.hometop.gateways.proxylet.engine.servlet.FilterWrapper;
import alcatel.tess.hometop.gateways.proxylet.engine.xml.XMLConfigException;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.event.ProxyletContextListener;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.http.HttpRequestProxylet;
import com.caltarex.proxylet.http.HttpResponseProxylet;
import com.caltarex.proxylet.http.event.HttpSessionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HttpContextParser extends HttpXMLUtils
{
    private DocumentBuilder parser;
    /**
     * Document from the last parse(InputSource) call; it must be set before
     * parse(HttpProxyletContext) dereferences it.
     */
    private Document xml;
    /**
     * Context being filled by the current parse(HttpProxyletContext) call; the helper methods read
     * it instead of taking it as an argument.
     */
    private HttpProxyletContext context;
    /**
     * Next proxylet ID handed out by parseChain; reset to 1 only when a new document is parsed.
     */
    private int envNumber;

    public HttpContextParser()
    {
        reset();
        parser = getDocumentBuilder();
        parser.setEntityResolver(this);
        parser.setErrorHandler(this);
    }

    private void reset()
    {
        context = null;
        xml = null;
        envNumber = 1;
    }

    public synchronized void parse(InputSource is) throws IOException, SAXException
    {
        reset();
        // The document is kept until the next call replaces it, so one parse serves every context
        // the caller looks up afterwards.
        xml = parser.parse(is);
    }

    /**
     * Parse the Context description. Note : we do not know the Context service
     * at this point, only the ID.
     */
    public synchronized void parse(HttpProxyletContext c) throws XMLConfigException
    {
        context = c;
        Element contextElt = null;
        Element root = xml.getDocumentElement();
        ArrayList kids = getChildElements(root);
        String id = context.getId();
        // The first child of the root whose id attribute equals the context's ID is used; any
        // later match is ignored.
        for (int i = 0; i < kids.size(); i++)
        {
            Element elt = (Element) kids.get(i);
            if (elt.getAttribute("id").equals(id))
            {
                contextElt = elt;
                break;
            }
        }
        // A context ID that appears in the container file but not in the contexts file stops the
        // whole parse.
        if (contextElt == null)
            throw new XMLConfigException("Context " + c.getId() + " : Cannot find the XML description");
        try
        {
            parseContext(contextElt);
        }
        catch (XMLConfigException e)
        {
            // Wrapping adds the context ID, so errors from nested elements name the context they
            // came from.
            throw new XMLConfigException("Context " + c.getId(), e);
        }
    }

    private void parseContext(Element context) throws XMLConfigException
    {
        ArrayList kids = getChildElements(context);
        // Children are handled in document order, and tags not listed below are skipped without
        // error.
        for (int i = 0; i < kids.size(); i++)
        {
            Element elt = (Element) kids.get(i);
            String tag = elt.getTagName();

            if ("context-name".equals(tag))
            {
                String contextName = getString(elt, true, "No context-name specified for context: " + this.context.getId());
                this.context.setName(contextName);
            }
            else if ("description".equals(tag))
            {
                String contextDescription = getString(elt, false, null);
                this.context.setDescription(contextDescription);
            }
            else if ("session-listener".equals(tag))
            {
                ArrayList list = getChildElements(elt);
                for (int j = 0; j < list.size(); j++)
                {
                    String name = getString((Element) list.get(j), true, "Missing Session-Listener class for context: "
                        + this.context.getId());
                    try
                    {
                        // Any failure here becomes an XMLConfigException naming the class: the
                        // class may be missing, it may fail to instantiate, or the cast may fail
                        // because it does not implement the listener type. The same handling
                        // applies to the other listener lists below.
                        Class cl = Class.forName(name);
                        HttpSessionListener listener = (HttpSessionListener) cl.newInstance();
                        this.context.addSessionListener(listener);
                    }
                    catch (Throwable e)
                    {
                        throw new XMLConfigException("Exception while loading class: " + name, e);
                    }
                }
            }
            else if ("request-listener".equals(tag))
            {
                ArrayList list = getChildElements(elt);
                for (int j = 0; j < list.size(); j++)
                {
                    String name = getString((Element) list.get(j), true, "Missing Request-Listener class for context: "
                        + this.context.getId());
                    try
                    {
                        Class cl = Class.forName(name);
                        ProxyletEventListener listener = (ProxyletEventListener) cl.newInstance();
                        this.context.addRequestListener(listener);
                    }
                    catch (Throwable e)
                    {
                        throw new XMLConfigException("Exception while loading class: " + name, e);
                    }
                }
            }
            else if ("response-listener".equals(tag))
            {
                ArrayList list = getChildElements(elt);
                for (int j = 0; j < list.size(); j++)
                {
                    String name = getString((Element) list.get(j), true, "Missing Response-Listener class for context: "
                        + this.context.getId());
                    try
                    {
                        Class cl = Class.forName(name);
                        ProxyletEventListener listener = (ProxyletEventListener) cl.newInstance();
                        this.context.addResponseListener(listener);
                    }
                    catch (Throwable e)
                    {
                        throw new XMLConfigException("Exception while loading class: " + name, e);
                    }
                }
            }
            else if ("context-listener".equals(tag))
            {
                ArrayList list = getChildElements(elt);
                for (int j = 0; j < list.size(); j++)
                {
                    String name = getString((Element) list.get(j), true, "Missing Context-Listener class for context: "
                        + this.context.getId());
                    try
                    {
                        Class cl = Class.forName(name);
                        ProxyletContextListener listener = (ProxyletContextListener) cl.newInstance();
                        this.context.registerProxyletContextListener(listener);
                    }
                    catch (Throwable e)
                    {
                        throw new XMLConfigException("Exception while loading class: " + name, e);
                    }
                }
            }
            else if ("context-param".equals(tag))
            {
                String name = null;
                String value = null;
                ArrayList list = getChildElements(elt);
                // If several param-name or param-value children exist, the last of each wins; if
                // one is absent, null is passed for it.
                for (int j = 0; j < list.size(); j++)
                {
                    Element proxyletElt = (Element) list.get(j);
                    String proxyletEltTag = proxyletElt.getTagName();
                    if ("param-name".equals(proxyletEltTag))
                        name = getString(proxyletElt, true, "Missing param-name for context: " + this.context.getId());
                    if ("param-value".equals(proxyletEltTag))
                        value = getString(proxyletElt, true, "Missing param-value for context: " + this.context.getId());
                }
                this.context.addInitParameter(name, value);
            }
            else if ("context-criterion".equals(tag))
            {
                parseCriterion(elt, this.context.getId());
            }
            else if ("request-chain".equals(tag))
            {
                // Proxylets are written into the chain objects the context already holds, so no
                // new chains are created.
                HttpProxyletChain chain = this.context.getRequestChain();
                parseChain(elt, chain, "RequestProxylet");
            }
            else if ("response-chain".equals(tag))
            {
                HttpProxyletChain chain = this.context.getResponseChain();
                parseChain(elt, chain, "ResponseProxylet");
            }
            else if ("next-hop".equals(tag))
            {
                String str = getString(elt, true, "Missing next-hop for context: " + this.context.getId()).toLowerCase();
                // The test runs after lowercasing, so "DIRECT" and "Direct" also select the direct
                // marker.
                if (str.equals("direct"))
                {
                    this.context.setNextHop("next_hop_direct");
                }
                else
                {
                    // Otherwise the value must look like host:port, split at the first colon.
                    // "proxy:8080" gives index 5 and port text "8080". "proxy:" and ":80" are
                    // rejected by the colon's position, and "a:b:80" fails because "b:80" is not a
                    // number.
                    int index = str.indexOf(':');
                    if (index == -1 || index == 0 || index == (str.length() - 1))
                        throw new XMLConfigException("Invalid next-hop: " + str);
                    try
                    {
                        Integer.parseInt(str.substring(index + 1));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new XMLConfigException("Invalid next-hop: " + str, e);
                    }
                    // The lowercased form is stored, not the text as written.
                    this.context.setNextHop(str);
                }
            }

        }
    }

    private void parseChain(Element chainElement, HttpProxyletChain chain, String proxyletType)
        throws XMLConfigException
    {
        ArrayList proxylets = new ArrayList();
        ArrayList list = getChildElements(chainElement);
        for (int i = 0; i < list.size(); i++)
        {
            Element elt = (Element) list.get(i);
            ProxyletEnv proxylet = parseProxylet(elt);
            // A proxylet whose criterion is a FalseCriterion is logged and left out of the chain,
            // and it takes no ID.
            if (proxylet.getCriterion() instanceof FalseCriterion)
            {
                context.log("Ignoring proxylet " + proxylet.getProxylet().getClass().getName() + " (criterion == false)");
            }
            else
            {
                Proxylet proxyletInstance = proxylet.getProxylet();
                // Servlet Filters wrapped in FilterWrapper skip the type check, so they may sit in
                // either chain.
                if (!(proxyletInstance instanceof FilterWrapper))
                {
                    if ("RequestProxylet".equals(proxyletType) && !(proxyletInstance instanceof HttpRequestProxylet))
                        throw new XMLConfigException("Proxylet <" + proxylet.getProxyletName()
                            + "> is not an instance of HttpRequestProxylet");
                    if ("ResponseProxylet".equals(proxyletType) && !(proxyletInstance instanceof HttpResponseProxylet))
                        throw new XMLConfigException("Proxylet <" + proxylet.getProxyletName()
                            + "> is not an instance of HttpResponseProxylet");
                }
                proxylet.addParameter("proxylet.type", proxyletType);
                // IDs keep counting across chains and contexts: if the request chain comes first
                // with two proxylets, they get 1 and 2, and the next response proxylet gets 3.
                proxylet.setId(this.envNumber++);
                proxylets.add(proxylet);
            }
        }
        // An empty result leaves the chain's current value untouched instead of setting an empty
        // list.
        if (proxylets.size() > 0)
        {
            chain.setValue(proxylets);
        }
    }

    /**
     * Returns a proxylet (configured from its XML <proxylet> node)
     */
    private ProxyletEnv parseProxylet(Element node) throws XMLConfigException
    {
        String tag;
        String str;
        ProxyletEnv proxylet = new ProxyletEnv();

        proxylet.setContext(context);

        // At first, use the context's init-params by default.
        for (Enumeration e = context.getInitParameterNames(); e.hasMoreElements();)
        {
            // Only the parameters the context holds at this moment are copied; context-param
            // elements placed after the chain in the document are added to the context only after
            // this proxylet is built.
            String param_name = (String) e.nextElement();
            String param_value = context.getInitParameter(param_name);
            proxylet.addParameter(param_name, param_value);
        }

        ArrayList list = getChildElements(node);
        for (int i = 0; i < list.size(); i++)
        {
            Element elt = (Element) list.get(i);
            tag = elt.getTagName();
            if ("proxylet-name".equals(tag))
            {
                str = getString(elt, true, "Missing Proxylet name for context: " + context.getId());
                proxylet.setProxyletName(str);
            }
            else if ("description".equals(tag))
            {
                str = getString(elt, false, null);
                proxylet.setProxyletDescription(str);
            }
            else if ("proxylet-class".equals(tag))
            {
                str = getString(elt, true, "Missing Proxylet class for context: " + context.getId());
                Class proxyletClass = null;
                try
                {
                    proxyletClass = Class.forName(str);
                    Object proxyletInstance = proxyletClass.newInstance();
                    // A Proxylet is used directly and a servlet Filter is adapted through
                    // FilterWrapper; any other type is rejected.
                    if (proxyletInstance instanceof Proxylet)
                    {
                        proxylet.setProxylet((Proxylet) proxyletInstance);
                    }
                    else if (proxyletInstance instanceof Filter)
                    {
                        proxylet.setProxylet(new FilterWrapper((Filter) proxyletInstance));
                    }
                    else
                    {
                        // This exception is caught by the catch below and becomes the cause of the
                        // wrapping XMLConfigException.
                        throw new XMLConfigException("Exception while loading class: " + str
                            + " : not an instance of Proxylet");
                    }
                }
                catch (Throwable e)
                {
                    throw new XMLConfigException("Exception while loading class: " + str, e);
                }
            }
            else if ("init-param".equals(tag))
            {
                String name = null;
                String value = null;
                ArrayList list2 = getChildElements(elt);
                for (int j = 0; j < list2.size(); j++)
                {
                    Element proxyletElt = (Element) list2.get(j);
                    String proxyletEltTag = proxyletElt.getTagName();
                    if ("param-name".equals(proxyletEltTag))
                        name = getString(proxyletElt, true, "Missing param-name for context: " + context.getId());
                    if ("param-value".equals(proxyletEltTag))
                        value = getString(proxyletElt, true, "Missing param-value for context: " + context.getId());
                }
                // Added after the context's parameters; when a param-name or param-value child is
                // missing, null is passed for it, as in context-param.
                proxylet.addParameter(name, value);
            }
            else if ("criterion".equals(tag))
            {
                // Stored so that parseChain can drop this proxylet when the criterion is a
                // FalseCriterion.
                proxylet.setCriterionWrapper(parseCriterion(elt, context.getId()));
            }
        }
        return proxylet;
    }
}
