package com.caltarex.mgmt.bos;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This interface is used to set SYSIF users info. Classes that implement that
 * interface are responsible of : </br></b>encoding them/decoding to a byte
 * array,</b> displaying a brief info about them,</b>
 * <P>
 * This interface is responsible of setting SYSIF users properties including:
 * </br> user commands info, encoding/decoding etc...
 * 
 */

public interface SysUserInterface {

    /**
     * The number of commands that the user can issue
     */

    public static final int MAX_USER_COMMANDS = 4;

    /**
     * This method is responsible of decoding the user data from a byte array
     * stream.
     * 
     */

    public void decode(DataInputStream bais) throws IOException;

    /**
     * This method is responsible of encoding the user data to a byte array
     * stream.
     * 
     */

    public void toByteArray(DataOutputStream bais) throws IOException;

    /**
     * The user type
     */
    public String getType();

    /**
     * The user location
     */

    public String getLocation();

    /**
     * A brief info about the user
     */

    public String getInfo();

    /**
     * The number of commands that the user can issue
     */

    public int getCommandCount();

    /**
     * Returns the command title
     * 
     * @param commandId
     *            The command-id
     */

    public String getCommandTitle(int commandId);

    /**
     * Returns the command label
     * 
     * @param commandId
     *            The command-id
     */

    public String getCommandLabel(int commandId);

    /**
     * Executes commands, using the command-id
     * 
     */

    public void execute(SysUser user, int commandId);

    /**
     * Returns true if the object's info matches the user's info
     * 
     */

    public boolean matches(SysUserInterface user);

    /**
     * This method appends into the StringBuffer sb some info about the current
     * user.
     * 
     */
    public void toString(StringBuffer sb);

}
