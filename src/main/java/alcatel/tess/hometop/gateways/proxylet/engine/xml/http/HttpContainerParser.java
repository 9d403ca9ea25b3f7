/*
 * Builds the set of contexts for an HTTP proxylet container from two XML strings: a container file
 * that lists contexts with their IDs and criteria, and a contexts file that describes each
 * context. parse() clears all per-run state, parses the container file with its own DOM parser,
 * hands the contexts file to the HttpContextParser it owns, then walks the container root. Each
 * child element becomes an HttpProxyletContext that is checked, registered by ID and filled in by
 * the context parser. The list and the default context then go to the container. The contexts file
 * must be parsed before the walk, because the context parser reads it once for each context.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.xml.http;

import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletContext;
import alcatel.tess.hometop.gateways.proxylet.engine.xml.XMLConfigException;
import alcatel.tess.hometop.gateways.utils.Hashtable;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * XML ProxyletContainer parser The XML description contains: - a list of
 * contexts
 */

public class HttpContainerParser extends HttpXMLUtils
{

    private HttpProxyletContainer container;
    private String contextsXML;
    private DocumentBuilder parser;
    /**
     * Contexts from "context" elements, in document order; parseRoot passes this list to the
     * container at the end.
     */
    private ArrayList contexts = new ArrayList();
    /**
     * IDs seen during one parse, over both normal and default contexts, used only to detect
     * duplicates; the key and value are the same ID string.
     */
    private Hashtable ids = new Hashtable();

    /**
     * Set by any child of the root whose tag is not "context"; if there are several, the last one
     * parsed wins.
     */
    private HttpProxyletContext defaultContext;

    /**
     * This parser belongs to this HttpContainerParser. It holds the contexts document between
     * the two parse steps in parse().
     */
    private HttpContextParser contextParser = new HttpContextParser();

    /**
     * Constructor
     */
    public HttpContainerParser()
    {
        reset();
        parser = getDocumentBuilder();
        // This object serves as both entity resolver and error handler, so entity lookups and
        // parse errors from the container file go through it.
        parser.setEntityResolver(this);
        parser.setErrorHandler(this);
    }

    private void reset()
    {
        container = null;
        contextsXML = null;
        defaultContext = null;
        contexts.clear();
        ids.clear();
    }

    /**
     * Parse the ProxyletContainer description
     */
    public synchronized void parse(HttpProxyletContainer c, String xml, String contexts) throws XMLConfigException
    {
        // Clearing first stops IDs and contexts from an earlier call from causing false duplicates
        // or ending up in this container.
        reset();
        container = c;
        contextsXML = contexts;

        // First parse the container deployment descriptor file...

        Document doc = null;
        try
        {
            doc = parser.parse(new InputSource(new StringReader(xml)));
        }
        catch (SAXParseException e)
        {
            // The SAX line number is added so the message points into the container file.
            throw new XMLConfigException("XML Exception while parsing the container deployment file: " + e + " at line "
                + e.getLineNumber(), e);
        }
        catch (Throwable e)
        {
            throw new XMLConfigException("Exception while parsing the container deployment file", e);
        }

        // ... and then, parse the contexts deployment descriptor file

        try
        {
            // Parse the XML file
            contextParser.parse(new InputSource(new StringReader(contexts)));
        }
        catch (SAXParseException e)
        {
            throw new XMLConfigException("XML Exception while parsing the contexts deployment file: " + e + " at line "
                + e.getLineNumber(), e);
        }
        catch (Throwable e)
        {
            throw new XMLConfigException("Exception while parsing the contexts deployment file: ", e);
        }

        // This runs only after both documents are parsed, because parseContext asks contextParser
        // for each context's description from the contexts document it now holds.
        parseRoot(doc.getDocumentElement());
    }

    private void parseRoot(Element root) throws XMLConfigException
    {
        ArrayList kids = getChildElements(root);
        for (int i = 0; i < kids.size(); i++)
        {
            parseContext((Element) kids.get(i));
        }
        // The container keeps its current default context when none is declared, but the contexts
        // list is always set, even when it is empty.
        if (defaultContext != null)
            container.setDefaultContext(defaultContext);
        container.setContexts(contexts);
    }

    private void parseContext(Element elt) throws XMLConfigException
    {
        // Check the context ID
        String id = elt.getAttribute("id");
        try
        {
            // The ID must parse as a positive integer: "3" passes, "0" fails the range check and
            // "abc" fails to parse. The range-check exception is not a NumberFormatException, so
            // it propagates unchanged.
            int cId = Integer.parseInt(id);
            if (cId < 1)
                throw new XMLConfigException("Invalid context ID: " + id + " - Must be a number > 0");
        }
        catch (NumberFormatException e)
        {
            throw new XMLConfigException("Invalid context ID: " + id + " - Must be a number > 0");
        }

        // Duplicates are compared on the raw string, so "03" and "3" both pass as different IDs.
        if (ids.get(id) != null)
            throw new XMLConfigException("Duplicate context ID: " + id);

        HttpProxyletContext context = new HttpProxyletContext(container);
        context.setId(id);
        ids.put(id, id);
        // Both kinds of element share one ID space and the same parsing; only the tag decides
        // which slot the context fills.
        if ("context".equals(elt.getTagName()))
            contexts.add(context);
        else
            defaultContext = context;

        ArrayList kids = getChildElements(elt);
        // Only the first child element is read as the criterion; a context with no child elements
        // gets no criterion set here.
        if (kids.size() != 0)
        {
            // Parse the criterion
            context.setCriterionWrapper(parseCriterion((Element) kids.get(0), id));
        }
        // Parse the context description file
        contextParser.parse(context);
    }

}
