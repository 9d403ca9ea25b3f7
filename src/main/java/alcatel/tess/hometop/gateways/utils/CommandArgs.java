package alcatel.tess.hometop.gateways.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Parses "-option value" command line arguments. A missing required option, an unknown option or
 * an option without a value prints the usage and exits.
 */
public class CommandArgs {

  /**
   * @param argv the command line arguments
   * @param required the required options, separated by spaces
   * @param optional the optional options, separated by spaces
   * @param usage the text printed on a bad command line
   */
  public CommandArgs(String[] argv, String required, String optional, String usage) {
    String known = " " + required + " " + optional + " ";
    for (int i = 0; i < argv.length; i += 2) {
      if (known.indexOf(" " + argv[i] + " ") == -1 || i + 1 == argv.length)
        usage(usage);
      args.put(argv[i], argv[i + 1]);
    }
    String[] req = new Splitter().splitrim(required, " ");
    for (int i = 0; i < req.length; i++)
      if (!args.containsKey(req[i]))
        usage(usage);
  }

  public String getArg(String name) {
    return (String) args.get(name);
  }

  public String getArg(String name, String def) {
    String val = getArg(name);
    return (val == null) ? def : val;
  }

  public int getArgInt(String name, int def) {
    String val = getArg(name);
    return (val == null) ? def : Integer.parseInt(val);
  }

  /**
   * Returns the contents of the file named by the option, as text.
   */
  public String getArgFile(String name) throws IOException {
    return new String(getArgBinFile(name));
  }

  /**
   * Returns the contents of the file named by the option.
   */
  public byte[] getArgBinFile(String name) throws IOException {
    return Files.readAllBytes(new File(getArg(name)).toPath());
  }

  private static void usage(String usage) {
    System.err.println("usage: " + usage);
    System.exit(1);
  }

  private Hashtable args = new Hashtable();
}
