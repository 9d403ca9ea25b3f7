/*
 * Reads an SMS proxylet context from an XML string and installs it as the container's default
 * context. The public parse resets state and builds a DOM using a builder that has this object as
 * its entity resolver and error handler. It then walks the root's children, filling a new
 * SmsProxyletContext with name, description, listeners, init parameters, a criterion and three
 * proxylet chains. parseChain turns each chain child into a ProxyletEnv through parseProxylet,
 * drops disabled entries, checks each proxylet's type and numbers the rest from a counter that
 * restarts at 1 on every parse. parseProxylet reads the context's init parameters when it runs, so
 * a context-param only reaches proxylets declared after it.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.xml.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEnv;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.FalseCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletChain;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletContext;
import alcatel.tess.hometop.gateways.proxylet.engine.xml.XMLConfigException;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.sms.DeliverMessageProxylet;
import com.caltarex.proxylet.sms.DeliverReportProxylet;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class SmsContextParser extends SmsXMLUtils {
  /**
   * Context being filled by the current parse; it is null after reset until the document has
   * parsed.
   */
  private SmsProxyletContext context;
  private Document xml;
  private DocumentBuilder parser;
  /**
   * Next id for a kept ProxyletEnv, shared by all three chains so ids are unique within one
   * context: two submit proxylets then one deliver proxylet get 1, 2 and 3.
   */
  private int envNumber;

  /**
   * The builder is configured once and reused by every parse; parse is synchronized, so concurrent
   * calls on one instance run one at a time.
   */
  public SmsContextParser() {
    super();
    reset();
    parser = getDocumentBuilder();
    parser.setEntityResolver(this);
    parser.setErrorHandler(this);
  }

  private void reset() {
    context = null;
    xml = null;
    envNumber = 1;
  }

  /**
   * Syntax errors are rethrown with their line number, and any other failure is wrapped in
   * XMLConfigException. setDefaultContext is reached only if the whole walk succeeds, so on any
   * exception the container is not updated.
   */
  public synchronized void parse(SmsProxyletContainer container, String ctxt)
      throws XMLConfigException {
    reset();
    try {
      xml = parser.parse(new InputSource(
          new StringReader(ctxt)));
    } catch (SAXParseException spe) {
      throw new XMLConfigException("XML Exception while parsing the context file: "
          + spe + " at line " + spe.getLineNumber(), spe);
    } catch (Throwable t) {
      throw new XMLConfigException("Exception while parsing the context file: ", t);
    }
    // The context is created only after the text has parsed into a document.
    context = new SmsProxyletContext();
    parse();
    container.setDefaultContext(context);
  }

  private synchronized void parse() throws XMLConfigException {
    Element root = xml.getDocumentElement();
    String id = root.getAttribute("id");
    // The id must be an integer of at least 1. Values such as "0" or "-3" fail the check, while
    // "abc" raises NumberFormatException and is rethrown with the same message. The exception
    // thrown inside the try is not caught by this catch.
    try {
      if (Integer.parseInt(id) < 1)
        throw new XMLConfigException("Invalid context ID: " + id
            + " - Must be a number > 0");
    } catch (NumberFormatException e) {
      throw new XMLConfigException("Invalid context ID: " + id
          + " - Must be a number > 0");
    }
    context.setId(id);
    // Children are handled in document order, and unknown tags are skipped. A repeated
    // context-name or description overwrites the earlier one.
    ArrayList elements = getChildElements(root);
    for (int i = 0; i < elements.size(); i++) {
      Element element = (Element) elements.get(i);
      String tag = element.getTagName();
      if ("context-name".equals(tag)) {
        String temp = getString(element, true, "No context-name specified for context: "
            + context.getId());
        context.setName(temp);
      } else if ("description".equals(tag)) {
        String temp = getString(element, false, null);
        context.setDescription(temp);
      } else if ("submit-listener".equals(tag)) {
        ArrayList list = getChildElements(element);
        for (int j = 0; j < list.size(); j++) {
          String listener = getString((Element) list.get(j), true,
              "Missing Submit-Listener class for context: " + context.getId());
          try {
            // Listener classes are built with their no-argument constructor. Any failure is
            // wrapped with the class name, including a ClassCastException when the class is not a
            // ProxyletEventListener.
            ProxyletEventListener listenerObject = (ProxyletEventListener) Class.forName(
                listener).newInstance();
            context.addSubmitMessageListener(listenerObject);
          } catch (Throwable t) {
            throw new XMLConfigException("Exception while loading class: "
                + listener, t);
          }
        }
      } else if ("deliver-listener".equals(tag)) {
        ArrayList list = getChildElements(element);
        for (int j = 0; j < list.size(); j++) {
          String listener = getString((Element) list.get(j), true,
              "Missing Deliver-Listener class for context: " + context.getId());
          try {
            ProxyletEventListener listenerObject = (ProxyletEventListener) Class.forName(
                listener).newInstance();
            context.addDeliverMessageListener(listenerObject);
          } catch (Throwable t) {
            throw new XMLConfigException("Exception while loading class: "
                + listener, t);
          }
        }
      } else if ("report-listener".equals(tag)) {
        ArrayList list = getChildElements(element);
        for (int j = 0; j < list.size(); j++) {
          String listener = getString((Element) list.get(j), true,
              "Missing Report-Listener class for context: " + context.getId());
          try {
            ProxyletEventListener listenerObject = (ProxyletEventListener) Class.forName(
                listener).newInstance();
            context.addDeliverReportListener(listenerObject);
          } catch (Throwable t) {
            throw new XMLConfigException("Exception while loading class: "
                + listener, t);
          }
        }
      } else if ("context-param".equals(tag)) {
        // If a param-name or param-value child is absent, null is passed for it; if one is
        // repeated, the last one wins.
        String name = null;
        String value = null;
        ArrayList list = getChildElements(element);
        for (int j = 0; j < list.size(); j++) {
          Element param = (Element) list.get(j);
          String tagParam = param.getTagName();
          if ("param-name".equals(tagParam))
            name = getString(param, true, "Missing param-name for context: "
                + context.getId());
          if ("param-value".equals(tagParam))
            value = getString(param, true, "Missing param-value for context: "
                + context.getId());
        }
        context.addInitParameter(name, value);
      } else if ("context-criterion".equals(tag)) {
        parseCriterion(element, context.getId());
      } else if ("submit-chain".equals(tag)) {
        // The type string selects which instanceof check parseChain applies to every proxylet in
        // this chain.
        parseChain(element, context.getSubmitMessageChain(),
            "SubmitMessageProxylet");
      } else if ("deliver-chain".equals(tag)) {
        parseChain(element, context.getDeliverMessageChain(),
            "DeliverMessageProxylet");
      } else if ("report-chain".equals(tag)) {
        parseChain(element, context.getDeliverReportChain(),
            "DeliverReportProxylet");
      }
    }
  }

  private void parseChain(Element element, SmsProxyletChain chain, String type)
      throws XMLConfigException {
    ArrayList data = new ArrayList();
    ArrayList list = getChildElements(element);
    ProxyletEnv env;
    Proxylet proxylet;
    for (int i = 0; i < list.size(); i++) {
      env = parseProxylet((Element) list.get(i));
      // Entries whose criterion is a FalseCriterion are logged and skipped before the type check,
      // so a disabled proxylet of the wrong type does not fail the parse.
      if (env.getCriterion() instanceof FalseCriterion) {
        context.log("Ignoring proxylet "
            + env.getProxylet().getClass().getName() + " (criterion == false)");
        continue;
      }
      proxylet = env.getProxylet();
      if ("SubmitMessageProxylet".equals(type)
          && !(proxylet instanceof SubmitMessageProxylet)) {
        throw new XMLConfigException("Proxylet <" + env.getProxyletName()
            + "> is not an instance of SubmitMessageProxylet");
      } else if ("DeliverMessageProxylet".equals(type)
          && !(proxylet instanceof DeliverMessageProxylet)) {
        throw new XMLConfigException("Proxylet <" + env.getProxyletName()
            + "> is not an instance of DeliverMessageProxylet");
      } else if ("DeliverReportProxylet".equals(type)
          && !(proxylet instanceof DeliverReportProxylet)) {
        throw new XMLConfigException("Proxylet <" + env.getProxyletName()
            + "> is not an instance of DeliverReportProxylet");
      }
      // Only kept entries get the "proxylet.type" parameter and an id, so skipped entries use up
      // no number.
      env.addParameter("proxylet.type", type);
      env.setId(envNumber++);
      data.add(env);
    }
    // When nothing was kept, the chain's value is left as it was instead of being set to an empty
    // list.
    if (data.size() > 0) {
      chain.setValue(data);
    }
  }

  private ProxyletEnv parseProxylet(Element element)
      throws XMLConfigException {
    // The env starts with every context init parameter declared so far; its own init-param entries
    // are added afterwards.
    ProxyletEnv env = new ProxyletEnv();
    env.setContext(context);
    // We set all default context parameters
    Enumeration enu = context.getInitParameterNames();
    while (enu.hasMoreElements()) {
      String name = (String) enu.nextElement();
      env.addParameter(name, context.getInitParameter(name));
    }

    ArrayList list = getChildElements(element);
    for (int i = 0; i < list.size(); i++) {
      Element elem2 = (Element) list.get(i);
      String tag = elem2.getTagName();

      if ("proxylet-name".equals(tag)) {
        String temp = getString(elem2, true, "Missing Proxylet name for context: "
            + context.getId());
        env.setProxyletName(temp);
      } else if ("description".equals(tag)) {
        String temp = getString(elem2, false, null);
        env.setProxyletDescription(temp);
      } else if ("proxylet-class".equals(tag)) {
        String cls = getString(elem2, true, "Missing Proxylet class for context: "
            + context.getId());
        try {
          // The not-a-Proxylet exception thrown here is caught by the Throwable handler below and
          // rewrapped. The caller therefore sees the generic loading message, with the specific
          // one as the cause.
          Object proxylet = Class.forName(cls).newInstance();
          if (!(proxylet instanceof Proxylet))
            throw new XMLConfigException(
                "Exception while loading class: " + cls
                    + " : not an instance of Proxylet");
          env.setProxylet((Proxylet) proxylet);
        } catch (Throwable t) {
          throw new XMLConfigException("Exception while loading class: " + cls,
              t);
        }
      } else if ("init-param".equals(tag)) {
        ArrayList list2 = getChildElements(elem2);
        String name = null;
        String value = null;
        // As with context-param, the last param-name or param-value wins, and an absent one is
        // passed as null.
        for (int j = 0; j < list2.size(); j++) {
          Element elem3 = (Element) list2.get(j);
          String tagParam = elem3.getTagName();
          if ("param-name".equals(tagParam))
            name = getString(elem3, true, "Missing param-name for context: "
                + context.getId());
          if ("param-value".equals(tagParam))
            value = getString(elem3, true, "Missing param-value for context: "
                + context.getId());
        }
        env.addParameter(name, value);
      } else if ("criterion".equals(tag)) {
        // parseChain later reads this criterion through getCriterion to decide whether the
        // proxylet is dropped.
        env.setCriterionWrapper(parseCriterion(elem2, context.getId()));
      }
    }
    return env;
  }
}
