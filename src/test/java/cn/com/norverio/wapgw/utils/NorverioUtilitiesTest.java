/*
 * Exercises gateway utilities through their public entry points: checking a list of URLs, a
 * logging proxylet run during a real client request, the asynchronous event scheduler, and the PM
 * counter agents with alarm thresholds held in a FastCache database. Several tests start helper
 * servers, an HTTP origin or a test database, and poll with short sleeps because results arrive on
 * other threads. The PM test depends on call order: PmDispatcher.init binds the monitor and an
 * agent before counters are incremented, and each direct agent.run() ends one counting interval,
 * which writes to pm.log and compares the counters with the thresholds.
 */
package cn.com.norverio.wapgw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.event.AsynchronousEvent;
import alcatel.tess.hometop.gateways.proxylet.engine.event.AsynchronousEventListener;
import alcatel.tess.hometop.gateways.proxylet.engine.event.AsynchronousEventScheduler;
import alcatel.tess.hometop.gateways.test.Origin;
import alcatel.tess.hometop.gateways.test.Program;
import alcatel.tess.hometop.gateways.test.TestGet;
import alcatel.tess.hometop.gateways.test.TestDatabase;
import alcatel.tess.hometop.gateways.utils.Config;

import cn.com.norverio.wapgw.pxlets.stat.RecordingLogProxylet;
import cn.com.norverio.wapgw.utils.pm.PmAgent;
import cn.com.norverio.wapgw.utils.pm.PmConstants;
import cn.com.norverio.wapgw.utils.pm.PmCounters;
import cn.com.norverio.wapgw.utils.pm.PmDispatcher;
import cn.com.norverio.wapgw.utils.pm.PmHttpAgent;
import cn.com.norverio.wapgw.utils.pm.PmPpgAgent;
import cn.com.norverio.wapgw.utils.pm.PmSmtpAgent;
import cn.com.norverio.wapgw.utils.pm.PmTimerAgent;
import cn.com.norverio.wapgw.utils.pm.alarm.AlarmSettings;

import com.caltarex.mgmt.scripting.Manage;
import com.caltarex.proxylet.mgmt.Monitor;
import com.caltarex.proxylet.mgmt.Monitorable;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

public class NorverioUtilitiesTest {

  @Test
  public void urlsAreCheckedLineByLine() throws Exception {
    File list = File.createTempFile("urls", ".txt");
    // Lines are numbered from 1: "# pages", the URL with a "|first" suffix, "not a url", an empty
    // line, a URL containing a space, then a plain URL; the expected "3,5" means only the third
    // and fifth lines are reported.
    Files.write(list.toPath(), "# pages\nhttp://127.0.0.1/a|first\nnot a url\n\nhttp://127.0.0.1/b c\nhttp://127.0.0.1/c\n".getBytes());
    assertEquals("3,5", UrlUtil.checkUrl(new String(Files.readAllBytes(list.toPath()))));
  }

  @Test
  public void aLogProxyletRecordsEachExchange() throws Exception {
    HttpServer origin = Origin.start();
    try {
      File dir = Files.createTempDirectory("log").toFile();
      String log = "<proxylet><proxylet-name>log</proxylet-name><proxylet-class>" + RecordingLogProxylet.class.getName()
          + "</proxylet-class><init-param><param-name>application.name</param-name><param-value>Http Agent</param-value></init-param>"
          + "<init-param><param-name>paramDefaultConf.default</param-name><param-value>X-NAS-IP:0:10.9.9.9</param-value></init-param></proxylet>";
      // The only context has a <true/> criterion, so every request matches context id 1, whose
      // chains are defined in x.xml.
      File container = Origin.write(dir, "c.xml", "<container><context id=\"1\"><criterion><true/></criterion></context></container>");
      File contexts = Origin.write(dir, "x.xml", "<contexts><context id=\"1\"><request-chain>" + log + "</request-chain><response-chain>" + log
          + "</response-chain></context></contexts>");
      String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/log";
      String out = Program.run(0, null, TestGet.class, "-conf", Origin.clientConfig(dir, "").getPath(), "-container", container.getPath(),
          "-contexts", contexts.getPath(), "-url", url);
      // If no "RECORD " text was printed, indexOf returns -1 and substring throws, so the test
      // fails before its assertions.
      String record = out.substring(out.indexOf("RECORD "));
      assertTrue(out, record.contains("\t\tNAS_IP_Address=10.9.9.9\t\tClient_IP_Address=127.0.0.1\t URL=" + url + "\t PULL_Method="));
      assertTrue(record, record.contains("\t Content_Type=text/plain\t Incoming_Status_Code=0\t Outgoing_Status_Code=200\t"));
      assertTrue(record, record.contains("\t Version=2.0"));
    } finally {
      // Stops the origin at once, even when an assertion above has failed.
      origin.stop(0);
    }
  }

  @Test
  public void anEventReachesItsListener() throws Exception {
    AsynchronousEventScheduler.init(new Config());
    // The array lets the anonymous listener store its results, because a captured local must stay
    // final; the scheduler's thread fills it.
    final Object[] got = new Object[2];
    AsynchronousEventScheduler.schedule(new AsynchronousEvent(new AsynchronousEventListener() {
      public synchronized void asynchronousEvent(Object data, int type) {
        got[0] = data;
        got[1] = new Integer(type);
      }
    }, "data", 7));
    // Polls at most 50 times every 50 ms, about 2.5 s, and stops as soon as the type has been
    // stored.
    for (int i = 0; i < 50 && got[1] == null; i++)
      Thread.sleep(50);
    assertEquals("data", got[0]);
    assertEquals(new Integer(7), got[1]);
  }

  @Test
  public void pmSettingsStayEmptyWithoutFastCache() throws Exception {
    String out = Program.run(1, null, PmCounters.class); // the counter demo, no server at port 1
    assertTrue(out, out.contains("Alarm Configuration load failed."));
  }

  /**
   * A caller of the PM agents (a gateway) with its monitor: the counters of each agent are switched,
   * logged to pm.log and checked against the "Alarm Configuration" thresholds of FastCache.
   */
  @Test
  public void pmAgentsCountLogAndRaiseAlarms() throws Exception {
    int port = TestDatabase.start().getPort();
    TestDatabase.start().load("fastcache-seed.txt");
    // Each alarm is kept as "code level text", so the assertions below can match by prefix.
    final Vector alarms = new Vector();
    Monitor monitor = new Monitor() {
      public void registerMonitorable(Monitorable monitorable) {
      }

      public void sendAlarm(Monitorable monitorable, int code, int level, String text) {
        alarms.add(code + " " + level + " " + text);
      }
    };
    File log = new File("pm.log");
    PmAgent agent = new PmHttpAgent();
    // The monitor and HTTP agent are bound before the threshold is changed and before any
    // counting.
    PmDispatcher.init(monitor, agent);
    // a threshold changed in FastCache reaches the settings
    Program.run(port, "updateModuleProperty\nAlarm Configuration\nalarm.counters1.constants.absoluteValue\n2\ndoneWithProperties\nexit\n", Manage.class);
    // Waits up to 40 × 250 ms, 10 s, for the changed absoluteValue of 2 to reach the settings.
    for (int i = 0; i < 40 && AlarmSettings.getConstantsCounterAbsoluteValue(1) != 2; i++)
      Thread.sleep(250);
    assertEquals(60000, AlarmSettings.getRefreshInterval());
    PmDispatcher.stopMoniting(); // the intervals below end when the test says
    // Two totals and one success give the "total:2 success:1" that appears in both the 401 alarm
    // text and pm.log.
    PmCounters.incrementConstantsCountersTotal(PmConstants.COUNTER_KEY_MM1SENDREQS);
    PmCounters.incrementConstantsCountersTotal(PmConstants.COUNTER_KEY_MM1SENDREQS);
    PmCounters.incrementConstantsCountersSucc(PmConstants.COUNTER_KEY_MM1SENDREQS);
    // Calling run() directly ends the interval on this thread, so the alarm is already in the
    // vector when it is checked.
    agent.run(); // an interval ends
    assertTrue(alarms.toString(), alarms.get(0).toString().startsWith("401 2 PM alarm:MM1SendReqs The actual value - total:2 success:1"));

    // the other agents, each with its keys, against the seeded thresholds (1000 requests, 90%)
    Class[] agents = { PmPpgAgent.class, PmSmtpAgent.class, PmTimerAgent.class }; // one at a time: they share the counters
    // keys and ids line up by index with agents.
    String[] keys = { PmConstants.COUNTER_KEY_PPGNOTIFREQS, PmConstants.COUNTER_KEY_MM4FORWARDREQS, PmConstants.COUNTER_KEY_LSSREQS };
    String[] ids = { "405", "406", "408" };
    for (int i = 0; i < agents.length; i++) {
      // Class.newInstance needs an accessible no-argument constructor in each agent class.
      agent = (PmAgent) agents[i].newInstance();
      PmDispatcher.init(monitor, agent);
      PmCounters.incrementConstantsCountersTotal(keys[i]); // below the threshold
      agent.run();
      // The single request adds no alarm: before the first pass there is one alarm, the 401, so
      // the size stays at i + 1.
      assertEquals(i + 1, alarms.size());
      // The alarm then reports total:1000, not 1001, so the earlier run() started a new interval
      // and dropped the single increment.
      for (int j = 0; j < 1000; j++)
        PmCounters.incrementConstantsCountersTotal(keys[i]);
      agent.run();
      assertTrue(alarms.toString(), alarms.get(alarms.size() - 1).toString().startsWith(ids[i] + " 2 PM alarm:" + keys[i] + " The actual value - total:1000 success:0"));
    }
    // pm.log is read after all agents have run, then deleted so a later run starts with an empty
    // file.
    String logged = new String(Files.readAllBytes(log.toPath()));
    log.delete();
    assertTrue(logged.contains("MM1SendReqs:\tTotal=2\tSucc=1\tFailed=0"));
    assertTrue(logged.contains(PmConstants.COUNTER_KEY_LSSREQS + ":\tTotal=1000"));
  }
}
