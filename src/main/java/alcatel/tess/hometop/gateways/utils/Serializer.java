package alcatel.tess.hometop.gateways.utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Interface for classes that handle serialization & deserialization
 * of a config data base
 */

public interface Serializer
{
  void init (Config config)
    throws ConfigException;
    
  int deserialize (String source, ArrayList into)
    throws IOException;
  
  void serialize (String destination, ArrayList from)
    throws IOException;

  void close ();
}
