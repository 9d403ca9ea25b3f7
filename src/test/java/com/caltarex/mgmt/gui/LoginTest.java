package com.caltarex.mgmt.gui;

import alcatel.tess.hometop.gateways.test.TestDatabase;

import com.caltarex.dbase.api.FastCache;

import org.junit.Test;

/**
 * A later start of the console: its password is asked, and the console opens.
 */
public class LoginTest extends Console {

  @Test
  public void theStoredPasswordOpensTheConsole() throws Exception {
    TestDatabase.start();
    new FastCache().put(15, "password".getBytes(), "secret1".getBytes(), 0);
    start(); // finds the login dialog, one password field
  }
}
