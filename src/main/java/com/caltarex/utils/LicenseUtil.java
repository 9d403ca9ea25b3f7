/*
 * Decides whether the number of monitor-table entries whose key starts with "//" has reached the
 * peak credit stored in the license table. init creates the shared static handle, so it must run
 * before licenseLimit, as main does. The result is false when the credit key is absent, the credit
 * parses to zero or less, or a FastCacheException occurs.
 */
package com.caltarex.utils;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

import java.util.Vector;

/**
 * Get the license's limit and the Contribution's Number
 * 
 */
public class LicenseUtil
{
    public static final int MONITORTABLE = 0x0A;

    public static final int LICENSETABLEID = 0x01;

    private static FastCache handle = null;

    private static int pieces = 1000;

    public static void main(String[] args)
    {

        LicenseUtil license = new LicenseUtil();
        license.init();
        boolean reach = license.licenseLimit();
        System.out.println(reach);
    }

    public void init()
    {
        try
        {
            handle = new FastCache();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public boolean licenseLimit()
    {
        boolean result = false;
        try
        {
            Vector v = new Vector();
            int maxCon = 0;
            if (handle.check(LICENSETABLEID, "D326.S1.BusinessPeakCredit".getBytes()))
            {
                byte[] maxValue = handle.get(LICENSETABLEID, "D326.S1.BusinessPeakCredit".getBytes());
                // The stored bytes are read as text and trimmed before parsing, so a value like "
                // 500 " gives 500.
                maxCon = Integer.parseInt(new String(maxValue).trim());
            }

            if (maxCon > 0)
            {
                int nextHandle = handle.listSetup(MONITORTABLE, null, true);
                if (nextHandle > 0)
                {

                    Vector temp;
                    // Batches are fetched with pieces as the argument until an empty batch comes
                    // back, and only the matching entries are kept for counting.
                    do
                    {

                        temp = handle.listEntries(pieces);
                        for (int i = 0; i < temp.size(); i++)
                        {
                            FastCache.Entry entry = (FastCache.Entry) temp.elementAt(i);

                            byte[] key = entry.getKey();

                            if (new String(key).startsWith("//"))
                            {

                                v.add(entry);
                            }

                        }
                    }
                    while (temp != null && temp.size() > 0);
                }

                // With a credit of 500, 500 matching entries give true and 499 give false.
                if (v.size() >= maxCon)
                {
                    result = true;

                }
            }
        } catch (FastCacheException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
