/*
 * Command-line probe: it turns its first argument into bytes with Charset.makeBytes, opens a
 * FastCache handle and passes the bytes to check with the fixed first argument 40. It prints a
 * line only when check returns true, and each failing step prints a message and returns.
 */
package com.caltarex.utils;

import alcatel.tess.hometop.gateways.utils.Charset;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

public class RadiusDataFilter
{
    public static void main(String[] args)
    {
        if(args == null || args.length == 0){
            System.out.println("Unable to get args");
            return;
        }
        String strArg = "";
        try
        {
            strArg = args[0];
        }
        catch(Exception e)
        {
            System.out.println("Unable to get args");
            return;
        }

        byte[] arg = Charset.makeBytes(strArg);
        byte[] result= null;

        FastCache cache = null;
        try
        {
            cache = new FastCache();
        }
        catch (FastCacheException e1)
        {
            System.out.println("Unable to get FastCache handle");
            return;
        }
        
        try
        {
            // A false result prints nothing, so no output means check did not accept the bytes.
            if(cache.check(40, arg))
            {
                System.out.println("success check "+strArg);
            }
        }
        catch (FastCacheException e)
        {
            System.out.println("Unable to do check");
            return;
        }
        
    }
}
