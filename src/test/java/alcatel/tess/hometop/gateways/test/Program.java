package alcatel.tess.hometop.gateways.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of the project in a JVM of its own (the programs end with System.exit), with the
 * test classpath, the FastCache server at the given port and the stand-ins of stubs/bin.
 */
public class Program {

  public static Process start(int dbPort, Class<?> main, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "-DdbCache.host=127.0.0.1", "-DdbCache.port=" + dbPort,
        "-Duser.id=tester", main.getName()));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    // the ssh stand-in runs the host commands on this machine
    pb.environment().put("PATH", new java.io.File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
    pb.environment().put("INSTALL_DIR", "stubs/install");
    return pb.start();
  }

  /**
   * Runs the program to its end with the given standard input, and returns what it printed.
   */
  public static String run(int dbPort, String input, Class<?> main, String... args) throws Exception {
    Process p = start(dbPort, main, args);
    OutputStream in = p.getOutputStream();
    if (input != null)
      in.write(input.getBytes());
    in.close();
    String out = read(p.getInputStream());
    if (!p.waitFor(60, TimeUnit.SECONDS))
      p.destroyForcibly();
    return out;
  }

  public static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) != -1;)
      out.write(b, 0, n);
    return out.toString();
  }
}
