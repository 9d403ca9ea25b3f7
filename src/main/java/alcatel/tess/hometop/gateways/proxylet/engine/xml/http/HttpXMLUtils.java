package alcatel.tess.hometop.gateways.proxylet.engine.xml.http;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CalendarCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionException;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionManager;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.DateCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.FalseCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.FromCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.LogicalANDCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.LogicalNOTCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.LogicalORCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.MessageAttrCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.MonthCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.TimeCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.TrueCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.UntilCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.http.ClientIPCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.http.HostCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.http.PathCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.http.PortCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.xml.XMLConfigException;
import alcatel.tess.hometop.gateways.utils.Traces;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * The DOM helpers of the deployment descriptor parsers, and the parsing of criteria.
 * <p>
 * A criterion is written as a <code>criterion</code> (or <code>context-criterion</code>) element
 * holding either the text form of CriterionManager ("[host=*.example.com &amp; port=8080]") or one
 * of the elements: <code>true</code>, <code>false</code>; <code>host</code>, <code>path</code>,
 * <code>port</code>, <code>clientip</code> (a pattern: x, *x, x* or *x*); <code>and</code>,
 * <code>or</code> (two criteria or more), <code>not</code> (one); <code>date</code>,
 * <code>month</code>, <code>time</code>, and <code>from</code> or <code>until</code> holding one of
 * these three; <code>message-attr name="NAME"</code> (a pattern on a message attribute);
 * <code>criterion-ref</code> (the name of a criterion defined before). A
 * <code>criterion-name</code> element beside it names the criterion, for later references.
 */
public class HttpXMLUtils implements EntityResolver, ErrorHandler {

  /**
   * Returns a non-validating parser; the caller sets this object as its resolver and error handler.
   */
  public DocumentBuilder getDocumentBuilder() {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setIgnoringComments(true);
      return factory.newDocumentBuilder();
    } catch (Exception e) {
      throw new RuntimeException("no XML parser: " + e);
    }
  }

  /**
   * The descriptors name no DTD that would be read: every external entity is empty.
   */
  public InputSource resolveEntity(String publicId, String systemId) {
    return new InputSource(new StringReader(""));
  }

  public void warning(SAXParseException e) {
    Traces.pxlet.logWarn("XML warning at line " + e.getLineNumber() + ": " + e.getMessage());
  }

  public void error(SAXParseException e) throws SAXParseException {
    throw e;
  }

  public void fatalError(SAXParseException e) throws SAXParseException {
    throw e;
  }

  /**
   * Returns the child elements of an element, in order.
   */
  public ArrayList getChildElements(Element elt) {
    ArrayList list = new ArrayList();
    for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE)
        list.add(n);
    return list;
  }

  /**
   * Returns the trimmed text of an element, or null if it has none.
   * 
   * @param required true to throw an XMLConfigException with the message when it has none
   */
  public String getString(Element elt, boolean required, String errMsg) throws XMLConfigException {
    String text = elt.getTextContent();
    text = (text == null) ? "" : text.trim();
    if (text.length() == 0) {
      if (required)
        throw new XMLConfigException(errMsg);
      return null;
    }
    return text;
  }

  /**
   * Returns the trimmed text directly held by an element, without that of its child elements.
   */
  private String getOwnText(Element elt, String errMsg) throws XMLConfigException {
    StringBuffer sb = new StringBuffer();
    for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
        sb.append(n.getNodeValue());
    String text = sb.toString().trim();
    if (text.length() == 0)
      throw new XMLConfigException(errMsg);
    return text;
  }

  /**
   * Parses the criterion of an element (see above). A named criterion is registered with
   * CriterionManager.
   */
  public Criterion parseCriterion(Element elt, String contextId) throws XMLConfigException {
    try {
      String name = null;
      Element formula = elt;
      if ("criterion".equals(elt.getTagName()) || "context-criterion".equals(elt.getTagName())) {
        formula = null;
        ArrayList kids = getChildElements(elt);
        for (int i = 0; i < kids.size(); i++) {
          Element kid = (Element) kids.get(i);
          if ("criterion-name".equals(kid.getTagName()))
            name = getString(kid, true, "Empty criterion-name in context " + contextId);
          else if (formula == null)
            formula = kid;
        }
      }
      Criterion c = (formula == null)
          ? CriterionManager.parseCriterion(getOwnText(elt, "Empty criterion in context " + contextId))
          : parseFormula(formula, contextId);
      if (name != null)
        CriterionManager.registerCriterion(name, c);
      return c;
    } catch (CriterionException e) {
      throw new XMLConfigException("Invalid criterion in context " + contextId + ": " + e.getMessage(), e);
    }
  }

  /**
   * Parses one criterion element; the subclasses add their own elements.
   */
  protected Criterion parseFormula(Element elt, String contextId) throws XMLConfigException, CriterionException {
    String tag = elt.getTagName();
    if ("true".equals(tag))
      return TrueCriterion.getInstance();
    if ("false".equals(tag))
      return FalseCriterion.getInstance();
    if ("and".equals(tag) || "or".equals(tag)) {
      ArrayList kids = getChildElements(elt);
      if (kids.size() < 2)
        throw new CriterionException(20, "<" + tag + "> needs two criteria or more");
      Criterion c = parseFormula((Element) kids.get(0), contextId);
      for (int i = 1; i < kids.size(); i++) {
        Criterion c2 = parseFormula((Element) kids.get(i), contextId);
        c = "and".equals(tag) ? LogicalANDCriterion.getInstance(c, c2) : LogicalORCriterion.getInstance(c, c2);
      }
      return c;
    }
    if ("not".equals(tag)) {
      ArrayList kids = getChildElements(elt);
      if (kids.size() != 1)
        throw new CriterionException(20, "<not> needs one criterion");
      return LogicalNOTCriterion.getInstance(parseFormula((Element) kids.get(0), contextId));
    }
    if ("from".equals(tag) || "until".equals(tag)) {
      ArrayList kids = getChildElements(elt);
      Criterion c = (kids.size() == 1) ? parseFormula((Element) kids.get(0), contextId) : null;
      if (!(c instanceof CalendarCriterion))
        throw new CriterionException(20, "<" + tag + "> needs one date, month or time");
      return "from".equals(tag) ? FromCriterion.getInstance((CalendarCriterion) c) : UntilCriterion.getInstance((CalendarCriterion) c);
    }
    if ("criterion-ref".equals(tag)) {
      String name = getString(elt, true, "Empty criterion-ref in context " + contextId);
      Criterion c = CriterionManager.getCriterion(name);
      if (c == null)
        throw new CriterionException(10, name);
      return c;
    }
    String value = getString(elt, true, "Empty <" + tag + "> criterion in context " + contextId);
    if ("host".equals(tag))
      return HostCriterion.getInstance(value);
    if ("path".equals(tag))
      return PathCriterion.getInstance(value);
    if ("port".equals(tag))
      return PortCriterion.getInstance(value);
    if ("clientip".equals(tag))
      return ClientIPCriterion.getInstance(value);
    if ("date".equals(tag))
      return DateCriterion.getInstance(value);
    if ("month".equals(tag))
      return MonthCriterion.getInstance(value);
    if ("time".equals(tag))
      return TimeCriterion.getInstance(value);
    if ("message-attr".equals(tag))
      return MessageAttrCriterion.getInstance(elt.getAttribute("name"), value);
    throw new CriterionException(20, "unknown criterion <" + tag + ">");
  }
}
