/*
 * Checks that deploying an SMS context whose submit chain holds one proxylet fails at the licence
 * check, but only after the chain has been built. The container's init reads the context XML from
 * the "sms" property and instantiates and inits the proxylet. It then throws a ConfigException
 * whose cause is NoValidLicenseException, so afterwards the static init counter and the
 * container's chain size both read one.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;

import org.junit.Test;

public class SmsProxyletContainerTest {

  /**
   * The container creates this class by name from the proxylet-class element, so init calls are
   * counted in a static field rather than on an instance. accept and doMessage return fixed codes
   * that this test never reads.
   */
  public static class Counting implements SubmitMessageProxylet {
    public void init(ProxyletConfig config) {
      inits++;
    }

    public void destroy() {
    }

    public String getProxyletInfo() {
      return "Counting";
    }

    public int accept(SubmitMessage message) {
      return 100;
    }

    public int doMessage(SubmitMessage message) {
      return 101;
    }

    static int inits;
  }

  @Test
  public void smsProxyletsStopAtTheLicenceCheck() throws Exception {
    Config config = new Config();
    config.setProperty("sms", "<context id=\"1\"><context-name>sms</context-name><submit-chain><proxylet>"
        + "<proxylet-name>counting</proxylet-name><proxylet-class>" + Counting.class.getName() + "</proxylet-class>"
        + "<criterion><and><alphabet>0</alphabet><not><class>2</class></not></and></criterion>"
        + "</proxylet></submit-chain></context>");
    SmsProxyletContainer container = new SmsProxyletContainer();
    try {
      container.init(config, "sms");
      fail();
    } catch (ConfigException e) {
      assertTrue(e.getCause() instanceof NoValidLicenseException);
      assertEquals("No valid license for proxylet " + Counting.class.getName() + " of context 1 (sms)", e.getCause().getMessage());
    }
    assertEquals(1, Counting.inits); // the chains were deployed before the check
    assertEquals(1, container.submitMessageProxyletsSize());
  }
}
