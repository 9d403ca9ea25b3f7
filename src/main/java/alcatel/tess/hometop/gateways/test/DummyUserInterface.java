/*
 * Minimal SysUserInterface standing for one web user, held as application name, instance, host and
 * a numeric id. decode and toByteArray carry these fields in one fixed order. execute uses them to
 * address a message to the owning application instance and then drops the user from SysUser.
 */
package alcatel.tess.hometop.gateways.test;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.mgmt.bos.CoreMessage;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.bos.SysUserInterface;
import com.caltarex.mgmt.reporter.Reporter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DummyUserInterface
  implements SysUserInterface
{
  private long id;
  private String host;
  private String appName;
  private String instance;

  /**
   * Constructor.
   */
  public DummyUserInterface()
  {
  }
  
  /**
   * Constructor.
   */
  public DummyUserInterface(final String appName,
                            final String instance,
                            final String host,
                            final long id)
  {
    this.appName = appName;
    this.instance = instance;
    this.host = host;
    this.id = id;
  }

  /**
   * Reads the fields in the same order toByteArray writes them (host, appName, instance, id);
   * changing one side alone breaks the round trip.
   */
  public void decode(final DataInputStream dis)
    throws IOException
  {
    this.host = dis.readUTF();
    this.appName = dis.readUTF();
    this.instance = dis.readUTF();
    this.id = dis.readLong();
  }
  
  /**
   * writeUTF throws NullPointerException on a null string, so an instance from the empty
   * constructor cannot be written until decode has filled it.
   */
  public void toByteArray(final DataOutputStream dos)
    throws IOException
  {
    dos.writeUTF(this.host);
    dos.writeUTF(this.appName);
    dos.writeUTF(this.instance);
    dos.writeLong(id);
  }
  
  public String getType()
  {
    return "WEB";
  }

  public String getLocation()
  {
    return instance + "@" + host;
  }

  public String getInfo()
  {
    // Id in hex without leading zeros; for example, 255 gives ff.
    return Long.toHexString(id);
  }

  public int getCommandCount()
  {
    return 1;
  }

  public String getCommandTitle(final int command)
  {
    return "This will disconnect the selected user.";
  }

  public String getCommandLabel(final int command)
  {
    return "Disconnect";
  }

  public void execute(final SysUser user,
                      final int command)
  {
    // hiword, loword
    int[] msg = new int[2];
    // Splits the 64-bit id into two 32-bit words for the message body: id 0x0000000500000007 gives
    // hiword 5 and loword 7.
    int hiword = (int) ((id>>32)&0xFFFFFFFFL);
    int loword = (int) (id&0xFFFFFFFFL);
    msg[0] = hiword;
    msg[1] = loword;
    try
     {
       Reporter.sendApplicationMessage(appName + "/" + instance + "/", 2, false, null,
                                       new CoreMessage(null, msg));
       // The user is removed only if the send did not throw; either failure is logged as a warning
       // and not rethrown.
       SysUser.remove(user.getKey());
     }
    catch (Exception e)
     {
       Traces.def.logWarn("WebUser: could not kill user " + user.getUserDesc(), e);
     }
  }

  /**
   * Check if 2 dummy user interfaces represents the same dummy user
   * @param ui the Dummy UI
   * @return true if it is applicable
   */
  public boolean matches(final SysUserInterface ui)
  {
    if (!(ui instanceof DummyUserInterface))
    {
      return false;
    }
    
    final DummyUserInterface webUI = (DummyUserInterface)ui;
    // appName is not compared, so two interfaces differing only in application name still match.
    return (webUI.id == this.id)
        && (webUI.host.equals(this.host))
        && (webUI.instance.equals(this.instance)); 
  }
  
  /**
   * Get id.
   * @return the id
   */
  public long getId()
  {
    return this.id;
  }
  
  /**
   * Get host.
   * @return the host
   */
  public String getHost()
  {
    return this.host;
  }

  /**
   * Get appName.
   * @return the appName
   */
  public String getAppName()
  {
    return this.appName;
  }
  
  /**
   * Get instance.
   * @return the instance
   */
  public String getInstance()
  {
    return this.instance;
  }
  
  public void toString(final StringBuffer sb)
  {
    sb.append(",appName=");
    sb.append(this.appName);
    sb.append(",instance=");
    sb.append(this.instance);
    sb.append(",host=");
    sb.append(this.host);
    sb.append(",id=");
    sb.append(this.id);
  }
  
}
