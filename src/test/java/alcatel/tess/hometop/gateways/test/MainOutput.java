/*
 * Runs a class's static main in this JVM with System.out and System.err swapped for in-memory
 * streams, and restores both streams whatever happens. An exception thrown by main is kept in
 * thrown instead of being rethrown.
 */
package alcatel.tess.hometop.gateways.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Runs a program's main method and keeps what it prints on the standard output and error.
 */
public class MainOutput {

  /**
   * Text printed by main, decoded with the platform default charset.
   */
  public String out;
  public String err;
  /**
   * What main threw, unwrapped from the reflection wrapper, or null if main returned normally.
   */
  public Throwable thrown;

  public static MainOutput run(Class<?> mainClass, String... args) throws Exception {
    MainOutput result = new MainOutput();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream oldOut = System.out;
    PrintStream oldErr = System.err;
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    try {
      java.lang.reflect.Method main = mainClass.getMethod("main", String[].class);
      main.setAccessible(true);
      // The cast passes args as the single String[] argument instead of spreading it as varargs.
      main.invoke(null, (Object) args);
    } catch (InvocationTargetException e) {
      result.thrown = e.getCause();
    } finally {
      // Restoring here keeps later test output visible even when lookup or invocation fails.
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    result.out = out.toString();
    result.err = err.toString();
    return result;
  }
}
