/*
 * Checks that an alarm addressed by host, server name and instance name reaches the alarm table of
 * a running server instance. Only that one alarm should be stored there.
 */
package alcatel.tess.hometop.gateways.mgmt.client;

import static org.junit.Assert.assertEquals;

import alcatel.tess.hometop.gateways.test.TestDatabase;
import alcatel.tess.hometop.gateways.test.server.StandAloneServer;

import com.caltarex.dbase.api.DbaseLib;
import com.caltarex.mgmt.bos.Alarm;

import java.util.List;

import org.junit.Test;

public class MonitorTest {

  @Test
  public void alarmsSentByNameReachTheMonitorOfTheInstance() throws Exception {
    int port = TestDatabase.start().getPort();
    new StandAloneServer(1, 0, "StandAloneServer", "sasI", 998, "h", 1, "127.0.0.1", port);
    Monitor.sendMessage(1, "hello", "h", "StandAloneServer", "other", null, 0); // another instance
    Monitor.sendAlarm(401, 2, "disk full", "h", "StandAloneServer", "sasI", null, 0);
    DbaseLib alarms = new DbaseLib(14);
    alarms.connect("127.0.0.1", port);
    List<?> stored = alarms.list(new byte[0]);
    // Table 14 is read as the alarm store: exactly one record, decoded by Alarm, whose instance,
    // code, level and text match what was sent.
    assertEquals(1, stored.size());
    Alarm alarm = new Alarm(alarms.get((byte[]) stored.get(0)));
    assertEquals("sasI 401 2 disk full", alarm.getInstance() + " " + alarm.getAlarmCode() + " " + alarm.getLevel() + " " + alarm.getMessage());
  }
}
