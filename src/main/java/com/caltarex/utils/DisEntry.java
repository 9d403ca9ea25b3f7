/*
 * Carries one cache entry's key, value and timer as a serializable holder, and can rewrite the
 * value into a slash-separated rights record through RightsUser. The constructor keeps the given
 * arrays as they are, and getValue and the fallback path of getConvertValue hand back that same
 * value array.
 */
package com.caltarex.utils;

import com.caltarex.mgmt.bos.RightsUser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Arrays;

class DisEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    DisEntry(byte[] key, byte[] value, int timer)
    {
        super();
        this.key = key;
        this.value = value;
        this.timer = timer;
    }

    public byte[] getKey()
    {
        return key;
    }

    public byte[] getValue()
    {
        return value;
    }

    /**
     * Joins role count, each role, generated password, last modify time and lock flag with '/',
     * e.g. two roles a and b give "2/a/b/<password>/<time>/false", and writes that as one writeUTF
     * record; any exception prints its trace and returns the unconverted value.
     */
    public byte[] getConvertValue()
    {
        try
        {
            RightsUser oldUser = RightsUser.getConvertRightsUser(key, value);
            StringBuffer sb = new StringBuffer();
            sb.append(String.valueOf(oldUser.getRoleNum()));
            for (int i = 0; i < oldUser.getRoleNum(); i++)
            {
                sb.append('/');
                sb.append(oldUser.getRole()[i]);
            }
            sb.append('/');
            sb.append(CipherUtil.generatePassword(oldUser.getPassword()));
            sb.append('/');
            sb.append(oldUser.getLastModifyTime());
            sb.append('/');
            sb.append(oldUser.isLock());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(b);
            dos.writeUTF(sb.toString());
            return b.toByteArray();
        } catch (Exception e)
        {
            e.printStackTrace();
            return this.value;
        }
    }

    public String toString()
    {
        return "DisEntry [key=" + Arrays.toString(key) + ", value=" + Arrays.toString(value) + ", timer=" + timer + "]";
    }

    /**
     * @return the timer
     */
    public int getTimer()
    {
        return timer;
    }

    /**
     * @param timer
     *            the timer to set
     */
    public void setTimer(int timer)
    {
        this.timer = timer;
    }

    private byte[] key = null;

    private byte[] value = null;

    private int timer = 0;

}
