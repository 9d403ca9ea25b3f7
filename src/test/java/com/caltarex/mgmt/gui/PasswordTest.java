/*
 * Drives the console's System/Change password dialog twice on a console that the class setup
 * starts once. The stored value in row "password" of table 15 is checked after each try, so before
 * the test it must hold the hash of secret1. A wrong old password must leave that hash unchanged,
 * and the right one must replace it with the hash of secret2.
 */
package com.caltarex.mgmt.gui;

import static org.junit.Assert.assertEquals;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.utils.CipherUtil;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * System/Change password: refused with a wrong old password, done with the right one.
 */
public class PasswordTest extends Console {

  @BeforeClass
  public static void console() throws Exception {
    start();
  }

  @Test
  public void changeRefusedThenDone() throws Exception {
    click(find(AbstractButton.class, "System"));
    click(find(AbstractButton.class, "Change password"));
    // The first value goes in the old-password field and is wrong here, while the new password and
    // its repeat agree, so only the old password can cause the refusal.
    passwords("wrong1", "secret2", "secret2");
    click(find(AbstractButton.class, "Ok"));
    find(JLabel.class, "Authorization failure");
    click(find(AbstractButton.class, "OK"));
    assertEquals(CipherUtil.generatePassword("secret1"), new String(new FastCache().get(15, "password".getBytes())));

    click(find(AbstractButton.class, "System"));
    click(find(AbstractButton.class, "Change password"));
    passwords("secret1", "secret2", "secret2");
    click(find(AbstractButton.class, "Ok"));
    // The new hash is stored after the click returns, so the row is polled up to 50 times with 100
    // ms between reads, about 5 s, before the final assert.
    for (int i = 0; i < 50 && !CipherUtil.generatePassword("secret2").equals(new String(new FastCache().get(15, "password".getBytes()))); i++)
      Thread.sleep(100);
    assertEquals(CipherUtil.generatePassword("secret2"), new String(new FastCache().get(15, "password".getBytes())));
  }
}
