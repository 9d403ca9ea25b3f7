/*
 * Checks the phone number formats: the country each main prints, and conversions between
 * international, national and raw forms for countries of the code table and for ones with custom
 * rules. It also checks that the MMSC variant writes foreign numbers in their 00 form. The last
 * test loads PhoneNumberFormat in a separate class loader with its own country table.
 */
package com.caltarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import alcatel.tess.hometop.gateways.test.MainOutput;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhoneNumberFormatTest {

  @Test
  public void mainsPrintTheGuessedCountry() throws Exception {
    // Each of the three mains prints CN when given no arguments.
    assertEquals("CN\n", MainOutput.run(PhoneNumberFormat.class).out);
    assertEquals("CN\n", MainOutput.run(com.caltarex.radius.utils.PhoneNumberFormat.class).out);
    assertEquals("CN\n", MainOutput.run(MMSCPhoneNumberFormat.class).out);
  }

  @Test
  public void countryFromItsCodeTable() {
    // The +49 number maps to DE. toNational drops the code and adds 0, toInternational turns 0049
    // into +49, and toRawNumber drops the leading 49.
    assertEquals("DE", PhoneNumberFormat.guessCountry("+49301234567"));
    assertEquals("0301234567", PhoneNumberFormat.toNational("+49301234567"));
    assertEquals("+49301234567", PhoneNumberFormat.toInternational("0049301234567"));
    assertEquals("301234567", PhoneNumberFormat.toRawNumber("49301234567"));
    assertEquals("0301234567", PhoneNumberFormat.toNational("DE", "301234567"));
    assertEquals("+34912345678", PhoneNumberFormat.toInternational("ES", "912345678"));
    assertEquals("US", PhoneNumberFormat.guessCountry("+12125551234"));
    // +4930 leaves too few digits for the DE rules, and XX is not a country of the table.
    assertNull(PhoneNumberFormat.toNational("+4930")); // too short for any rule
    assertNull(PhoneNumberFormat.toNational("XX", "123"));
    assertNull(PhoneNumberFormat.toNational("0301234567")); // no country code to guess from
  }

  @Test
  public void countryWithCustomRules() {
    assertEquals("FR", PhoneNumberFormat.guessCountry("+33612345678"));
    assertEquals("0612345678", PhoneNumberFormat.toNational("0033612345678"));
    assertEquals("+33612345678", PhoneNumberFormat.toInternational("FR", "0612345678"));
    assertEquals("612345678", PhoneNumberFormat.toRawNumber("+33612345678"));
    // convert with FR_NATIONAL keeps a valid national number and gives null for one that is too
    // short.
    assertEquals("0612345678", PhoneNumberFormat.convert("FR_NATIONAL", "0612345678"));
    assertNull(PhoneNumberFormat.convert("FR_NATIONAL", "+3361"));
  }

  @Test
  public void mmscKeepsInternationalNumbersInTheirZeroZeroForm() {
    // For CN, toInternational gives the +86 form, while the German number comes back as 0049 and
    // the unknown code 999 keeps a 00 prefix.
    assertEquals("013800001234", MMSCPhoneNumberFormat.toNational("008613800001234"));
    assertEquals("+8613800001234", MMSCPhoneNumberFormat.toInternational("CN", "008613800001234"));
    assertEquals("0049301234", MMSCPhoneNumberFormat.toInternational("CN", "+49301234"));
    assertEquals("00999123", MMSCPhoneNumberFormat.toRawNumber("+999123"));
    assertNull(MMSCPhoneNumberFormat.toNational("999"));
  }

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void countryWhoseLengthsAreNotGivenIsUnknown() throws Exception {
    // a fresh PhoneNumberFormat reading its own country table
    File table = new File(dir.getRoot(), "com/caltarex/utils/config/CountryCodes.properties");
    table.getParentFile().mkdirs();
    Files.write(table.toPath(), "XX_CODE=999\nXX_NAT_NUMBERS=variable\nXX_INT_PREFIX=00\nXX_NAT_PREFIX=0\n".getBytes());
    List<URL> urls = new ArrayList<URL>();
    urls.add(dir.getRoot().toURI().toURL());
    for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
      urls.add(new File(path).toURI().toURL());
    // The parent loader is null, so nothing is delegated to the application loader; the temporary
    // folder comes first in the URLs, so its table is found before the one on the class path.
    ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), null);
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    // The context loader is switched too, for code that reads resources through it, and restored
    // in finally.
    Thread.currentThread().setContextClassLoader(loader);
    try {
      // The class is loaded and initialized in the new loader, so its methods are called by
      // reflection rather than through the imported class.
      Class<?> format = Class.forName(PhoneNumberFormat.class.getName(), true, loader);
      // XX has no fixed national lengths, so both conversions give null.
      assertNull(format.getMethod("toNational", String.class, String.class).invoke(null, "XX", "0123456"));
      assertNull(format.getMethod("toInternational", String.class).invoke(null, "+999123456"));
    } finally {
      Thread.currentThread().setContextClassLoader(old);
    }
  }
}
