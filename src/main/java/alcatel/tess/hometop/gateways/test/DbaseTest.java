/*
 * Command-line driver for FastCache tables and SysUser records, chosen by the first argument: 0
 * lists a table in slices, 1 stores a run of generated users, 2 flushes a table, and 3 writes one
 * key/value pair. Each mode reads its own positional arguments and prints them with a FORMAT
 * timestamp before acting. Any other command value does nothing.
 */
package alcatel.tess.hometop.gateways.test;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.SysUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This class is a simple program to test Dbase and its API 
 */
public class DbaseTest
{
  public static void main (String[] args) throws FastCacheException, InterruptedException
  {
    FastCache fc = new FastCache();
    int cmd = Integer.valueOf (args[0]);
    if (cmd == 0)
      {
        int tableId = Integer.valueOf(args[1]).intValue();
        int slice = Integer.valueOf(args[2]).intValue();
        boolean noThreadGlue = true;
        System.out.println("List Setup Parameter: Table Id: " + tableId + "@" + FORMAT.format (new Date()));
        System.out.println("List Setup Parameter: slice   : " + slice + "@" + FORMAT.format (new Date()));
        DbaseTest.testListAPI (fc, tableId, slice, noThreadGlue);
      }
    else if (cmd == 1)
      {
        String clid = args[1];
        String ip = args[2];
        int nloop = Integer.valueOf(args[3]).intValue();        
        System.out.println("Online Users Setup Parameter: Seed CLID\t: " + clid + "@" + FORMAT.format (new Date()));
        System.out.println("Online Users Setup Parameter: Seed IP\t: " + ip + "@" + FORMAT.format (new Date()));
        System.out.println("Online Users Setup Parameter: Numbers\t: " + nloop + "@" + FORMAT.format (new Date()));
        String clid_counter = clid;
        String ip_counter = ip;
        for (int i = 0; i < nloop; i++) 
          {
            clid_counter = increment_clid (clid_counter);
            ip_counter = increment_ip (ip_counter);
            System.out.println("Online Users CLID=" + clid_counter + ", IP=" + ip_counter);
            SysUser su_w = new SysUser (clid_counter, ip_counter, false);
            try
              {
                //lets create the user interface
                su_w.setUserInterface (new DummyUserInterface ("Http Agent", "ha_web_s1a1", "JS-WAP-SA-1", i));
                // A failure on one user is printed, and the loop goes on with the next.
                su_w.store (null, 100000000);
              }
            catch (Exception e) 
              {
                e.printStackTrace();
              }
          }
      }
    else if (cmd == 2)
      {
        int tableId = Integer.parseInt (args[1]);
        System.out.println("Flush Table Parameter: Table Id\t: " + tableId + "@" + FORMAT.format (new Date()));
        fc.flush (tableId);
      }
    else if (cmd == 3)
      {
        int tableId = Integer.parseInt (args[1]);
        String key = args[2];
        String data = args[3];
        System.out.println("Update Table Parameter: Table Id\t: " + tableId + "@" + FORMAT.format (new Date()));
        System.out.println("Update Table Parameter: key\t: " + key + "@" + FORMAT.format (new Date()));
        System.out.println("Update Table Parameter: value\t: " + data + "@" + FORMAT.format (new Date()));
        fc.update (tableId, key.getBytes(), data.getBytes(), 0, true);
      }
  }

  private static String increment_ip (String ip)
  {
    if (ip == null)
      return null;
    
    String split_ip[] = ip.split ("\\.");
    //check the format
    if (split_ip.length != 4)
      return null;
    int ip_octets[] = new int[4];
    int carriage = 1;
    int octet;
    for (int i = split_ip.length - 1; i>=0; i--) 
      {
        try
          {
            // A non-numeric octet counts as 0, and an out-of-range one is clamped to 0..255 before
            // the carry is added.
            octet = Integer.valueOf (split_ip[i]);
          } catch (NumberFormatException e) {
            octet = 0;
          }
        if (octet > 0xff)
          octet = 0xff;
        if (octet < 0)
          octet = 0;
        if (carriage != 0)
          octet++;
        if (octet == 0x100)
          {
            carriage = 1;
            octet = 0;
          }
        else
          carriage = 0;
        ip_octets[i] = octet;
      }
 
    StringBuffer sb = new StringBuffer ();
    sb.append (ip_octets[0]);
    sb.append (".");
    sb.append (ip_octets[1]);
    sb.append (".");
    sb.append (ip_octets[2]);
    sb.append (".");
    sb.append (ip_octets[3]);
    
    return sb.toString ();
  }

  // increments a numeric CLID string
  private static String increment_clid (String clid)
  {
    if (clid  == null)
      return null;
    
    byte b[] = clid.getBytes();
    // Bytes are compared with the ASCII codes of '0'..'9'. A digit pushed past '9' becomes ':',
    // which the loop turns into '0' while carrying into the byte on its left, so 0199 becomes
    // 0200. The carry stops at the first non-digit byte.
    b[b.length-1]++;
    
    // propagate the carry
    for (int i = b.length-2; i >=0 ; i--)
      {
        if (b[i] > 0x39 || b[i] < 0x30)
          break;
        
        if (b[i+1] != 0x3a)
          break;
        
        b[i+1] = 0x30;
        b[i]++;
      }

    return new String (b);
  }

  /**
   * Reads a whole table through the list API. The count from listSetup is treated as entries still
   * to read, and listEntries is called with slice until that count reaches zero; listDone then
   * ends the listing. The one-second pause comes between setup and the first batch.
   */
  private static void
  testListAPI (FastCache fc,
               int tableId,
               int slice,
               boolean noThreadGlue)
    throws FastCacheException, InterruptedException
  {
    int rtc = fc.listSetup (tableId, null, noThreadGlue);
    System.out.println("List Setup Complete: " + rtc + "@" + FORMAT.format (new Date()));
    Thread.sleep (1000L);
    while (rtc > 0)
      {
        Vector vsu = fc.listEntries (slice);
        rtc -= vsu.size();
        System.out.println("List Entries Complete: " + vsu.size() + ", entries left: " + rtc + "@" + FORMAT.format (new Date()));
      }
    
    fc.listDone();
    System.out.println("List Done Complete@" + FORMAT.format (new Date()));
  }
  
  /**
   * Timestamp pattern with milliseconds and zone offset, used on every trace line of this class.
   */
  public static SimpleDateFormat FORMAT =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
}
