/*
 * Creates a default rights user named by the first argument; without one it prints usage and
 * exits.
 */
package com.caltarex.utils;

import com.caltarex.mgmt.bos.RightsUser;

public class UserAddUtil
{
  public static void main(String[] args)
  {
    if(args == null || args.length == 0)
    {
      System.out.println("Usage: UserAddUtil.sh  username");
      System.exit(0);
    }

    String userName = args[0];
    new RightsUser().addDefaultUser(userName);
  }
}
