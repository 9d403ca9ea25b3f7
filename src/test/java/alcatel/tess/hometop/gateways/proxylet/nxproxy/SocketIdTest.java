/*
 * Runs SocketId's main and flattens its output: each dashed heading becomes a bar and newlines
 * become spaces. The expected string therefore shows ids 1 to 4, then the same ids in reverse,
 * then 5 to 8 the same way.
 */
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

import static org.junit.Assert.assertEquals;

import alcatel.tess.hometop.gateways.test.MainOutput;

import org.junit.Test;

public class SocketIdTest {

  @Test
  public void mainPrintsItsAllocationTrace() throws Exception {
    String ids = MainOutput.run(SocketId.class).out.replaceAll("\n*-+ [a-z ]+\n", "|").replace('\n', ' ');
    assertEquals("|1 2 3 4||4 3 2 1||5 6 7 8||8 7 6 5|", ids);
  }

}
