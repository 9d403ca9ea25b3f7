package com.caltarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import alcatel.tess.hometop.gateways.test.MainOutput;

import org.junit.Test;

public class PhoneNumberFormatTest {

  @Test
  public void mainsPrintTheGuessedCountry() throws Exception {
    assertEquals("CN\n", MainOutput.run(PhoneNumberFormat.class).out);
    assertEquals("CN\n", MainOutput.run(com.caltarex.radius.utils.PhoneNumberFormat.class).out);
    assertEquals("CN\n", MainOutput.run(MMSCPhoneNumberFormat.class).out);
  }

  @Test
  public void countryFromItsCodeTable() {
    assertEquals("DE", PhoneNumberFormat.guessCountry("+49301234567"));
    assertEquals("0301234567", PhoneNumberFormat.toNational("+49301234567"));
    assertEquals("+49301234567", PhoneNumberFormat.toInternational("0049301234567"));
    assertEquals("301234567", PhoneNumberFormat.toRawNumber("49301234567"));
    assertEquals("0301234567", PhoneNumberFormat.toNational("DE", "301234567"));
    assertEquals("+34912345678", PhoneNumberFormat.toInternational("ES", "912345678"));
    assertEquals("US", PhoneNumberFormat.guessCountry("+12125551234"));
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
    assertEquals("0612345678", PhoneNumberFormat.convert("FR_NATIONAL", "0612345678"));
    assertNull(PhoneNumberFormat.convert("FR_NATIONAL", "+3361"));
  }

  @Test
  public void mmscKeepsInternationalNumbersInTheirZeroZeroForm() {
    assertEquals("013800001234", MMSCPhoneNumberFormat.toNational("008613800001234"));
    assertEquals("+8613800001234", MMSCPhoneNumberFormat.toInternational("CN", "008613800001234"));
    assertEquals("0049301234", MMSCPhoneNumberFormat.toInternational("CN", "+49301234"));
    assertEquals("00999123", MMSCPhoneNumberFormat.toRawNumber("+999123"));
    assertNull(MMSCPhoneNumberFormat.toNational("999"));
  }
}
