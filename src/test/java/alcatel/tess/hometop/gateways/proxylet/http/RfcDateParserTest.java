/*
 * Runs RfcDateParser's main through MainOutput and checks the lines it prints. Each of the three
 * date forms used by HTTP parses to the same instant, which is printed back in the first form.
 * With no argument, main parses a built-in date.
 */
package alcatel.tess.hometop.gateways.proxylet.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.MainOutput;

import org.junit.Test;

public class RfcDateParserTest {

  @Test
  public void eachRfcFormParsedAndPrintedBack() throws Exception {
    String[] dates = { "Sun, 06 Nov 1994 08:49:37 GMT", "Sunday, 06-Nov-94 08:49:37 GMT", "Sun Nov  6 08:49:37 GMT 1994" };
    for (String date : dates) {
      MainOutput run = MainOutput.run(RfcDateParser.class, date);
      assertEquals("parsing date=" + date + "\nparsed date=Sun, 06 Nov 1994 08:49:37 GMT\n", run.out);
    }
    assertEquals("parsed date=Mon, 14 Oct 2002 08:51:50 GMT\n", MainOutput.run(RfcDateParser.class).out.split("\n", 2)[1]);
  }

  @Test
  public void badDateTakesTheErrorPath() throws Exception {
    MainOutput run = MainOutput.run(RfcDateParser.class, "not a date");
    // For unparseable input, main ends with a NullPointerException after printing only its first
    // line.
    assertTrue(run.thrown instanceof NullPointerException);
    assertEquals("parsing date=not a date\n", run.out);
  }
}
