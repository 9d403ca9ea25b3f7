/*
 * Extends criterion parsing with SMS elements. dest-address becomes a pattern criterion, and the
 * four numeric tags are parsed as shorts and mapped by their index in the tag array. Any other tag
 * goes to HttpXMLUtils.parseFormula. That method calls parseFormula again for children of and, or,
 * not, from and until, which reaches this override, so SMS elements also work nested inside them.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.xml.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionException;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.sms.AlphabetCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.sms.ClassCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.sms.DestAddressCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.sms.SideCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.sms.TypeCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.xml.XMLConfigException;
import alcatel.tess.hometop.gateways.proxylet.engine.xml.http.HttpXMLUtils;

import org.w3c.dom.Element;

/**
 * The helpers of the SMS descriptor parser: those of HttpXMLUtils, whose criteria also take the
 * SMS elements <code>alphabet</code> (0 default, 1 8-bit, 2 UCS2), <code>class</code> (0 to 3),
 * <code>type</code> (0 binary, 1 text), <code>side</code> (1 stack, 2 client) and
 * <code>dest-address</code> (a pattern).
 */
public class SmsXMLUtils extends HttpXMLUtils {

  protected Criterion parseFormula(Element elt, String contextId) throws XMLConfigException, CriterionException {
    String tag = elt.getTagName();
    if ("dest-address".equals(tag))
      return DestAddressCriterion.getInstance(getString(elt, true, "Empty <dest-address> in context " + contextId));
    // The order matters: the index selects the criterion in the switch below and the error code.
    String[] tags = { "alphabet", "class", "type", "side" };
    for (int i = 0; i < tags.length; i++) {
      if (!tags[i].equals(tag))
        continue;
      String value = getString(elt, true, "Empty <" + tag + "> in context " + contextId);
      short n;
      try {
        // Only the syntax is checked here: "2" gives 2, while "x" or "40000" (above 32767) throws
        // NumberFormatException.
        n = Short.parseShort(value);
      } catch (NumberFormatException e) {
        // Error codes are 1010 for alphabet, 1020 for class, 1030 for type and 1040 for side.
        throw new CriterionException(1010 + 10 * i, value);
      }
      switch (i) {
        case 0:
          return AlphabetCriterion.getInstance(n);
        case 1:
          return ClassCriterion.getInstance(n);
        case 2:
          return TypeCriterion.getInstance(n);
        default:
          // Index 3, the side tag.
          return SideCriterion.getInstance(n);
      }
    }
    return super.parseFormula(elt, contextId);
  }
}
