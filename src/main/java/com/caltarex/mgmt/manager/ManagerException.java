package com.caltarex.mgmt.manager;

/** Class representing any manager exception */
public class ManagerException
        extends Exception
{

    /** Invalid command parameter */
    public static final int INV_PARAM = 0;

    /** Specified property does not exist */
    public static final int PROP_NOTFOUND = 1;

    /** Property cannot have an empty value */
    public static final int PROP_MANDATORY = 2;

    /** Property has an improper value type */
    public static final int PROP_VALUE = 3;

    /** Table property has an improper value */
    public static final int PROP_TABLEVAL = 4;

    /** Property value is not in valid value list */
    public static final int PROP_VALUELIST = 5;

    /** Property value is not a valid IP address */
    public static final int PROP_ADDRESS = 6;

    /** Property value is not an integer */
    public static final int PROP_INTEGER = 7;

    /** Invalid property validation class */
    public static final int PROP_VALCLASS = 8;

    /** Integer property value is out of range */
    public static final int PROP_OUTRANGE = 9;

    /** Invalid application instance name */
    public static final int INSTANCE_NAME = 10;

    /** Application instance already exists */
    public static final int INSTANCE_EXISTS = 11;

    /** Application instance is active */
    public static final int INSTANCE_ACTIVE = 12;

    /** Application instance is not active */
    public static final int INSTANCE_INACTIVE = 13;

    /** Application instance is unknown */
    public static final int INSTANCE_UNKNOWN = 14;

    /** Application instance cannot be started (not controlled or unique) */
    public static final int INSTANCE_NOSTART = 15;

    /** Application instance is already in autostart mode */
    public static final int INSTANCE_AUTOSTART = 16;

    /** Application instance is not in autostart mode */
    public static final int INSTANCE_NOTAUTOSTART = 17;

    /** Host name is unknown */
    public static final int HOST_UNKNOWN = 18;

    /** Host name is already known */
    public static final int HOST_KNOWN = 19;

    /** Host is currently active */
    public static final int HOST_ACTIVE = 20;

    /** Host is not active */
    public static final int HOST_INACTIVE = 21;

    /** Timeout expiration for host command */
    public static final int HOST_TIMEOUT = 22;

    /** Unable to retrieve Monitor control command */
    public static final int MON_CMD = 23;

    /** Unable to send application command */
    public static final int MON_CMD_FAILURE = 24;

    /** Property validation class not found */
    public static final int VALID_CLASS = 25;

    /** Application not found */
    public static final int APP_UNKNOWN = 26;

    /** Application does not require an upgrade on this host */
    public static final int APP_NOUPGRADE = 27;

    /** Application cannot be controlled */
    public static final int APP_NOCONTROL = 28;

    /** Application cannot be started through sudo */
    public static final int SUDO_DISABLED = 29;

    /** Can only deploy one slave FastCache database */
    public static final int ONE_SLAVE = 30;

    /** Invalid instance name, 'DEFAULT' is a reserved name */
    public static final int DEFAULT_RESERVED = 31;

    /** Invalid instance name, 'master' is a reserved name */
    public static final int MASTER_RESERVED = 32;

    /**
     * Cannot deploy slave database on the same host as the master database
     */
    public static final int SAME_AS_MASTER = 33;

    /**
     * Database access error
     */
    public static final int DB_ACCESS = 34;

    /**
     * Must name the highest code: the constructors use it to bound lookups into codeStrings, so a
     * new code needs this updated too.
     */
    private static final int LAST_STATUS = DB_ACCESS;

    /**
     * Indexed by code, so entry N is the text for the constant with value N. Insert strings in the
     * same order as the constants, or every later message shifts by one.
     */
    private static final String[] codeStrings = {
            "Invalid command parameter",
            "Specified property does not exist",
            "Property cannot have an empty value",
            "Property has an improper value type",
            "Table property has an improper value",
            "Property value is not in valid value list",
            "Property value is not a valid IP address",
            "Property value is not an integer",
            "Invalid property validation class",
            "Integer property value is out of range",
            "Invalid application instance name",
            "Application instance already exists",
            "Application instance is active",
            "Application instance is not active",
            "Application instance is unknown",
            "Application instance cannot be started (not controlled or unique)",
            "Application instance is already in autostart mode",
            "Application instance is not in autostart mode",
            "Host name is unknown",
            "Host name is already known",
            "Host is currently active",
            "Host is not active",
            "Timeout expiration for host command",
            "Unable to retrieve Monitor control command",
            "Unable to send application command",
            "Property validation class not found",
            "Application not found",
            "Application does not require an upgrade on this host",
            "Application cannot be controlled",
            "Application cannot be started through sudo",
            "Can only deploy one slave FastCache database",
            "Invalid instance name, 'DEFAULT' is a reserved name",
            "Invalid instance name, 'master' is a reserved name",
            "Cannot deploy slave database on the host on which the master is running",
            "Database access error" };

    /** ManagerException constructor with status code */
    public ManagerException(int code)
    {
        // The code is stored even when it is out of range, so callers still see the value they
        // passed.
        this.code = code;
        // Any code below 0 or above LAST_STATUS gets a generic text instead of indexing past the
        // array.
        if (code < 0 || code > LAST_STATUS)
            message = "Unknown error";
        else
            message = codeStrings[code];
    }

    /** ManagerException constructor with status code and extra message */
    public ManagerException(int code, String detail)
    {
        this.code = code;
        if (code < 0 || code > LAST_STATUS)
            message = "Unknown error";
        else
            message = codeStrings[code];
        // The detail goes in parentheses after the code text. For example, PROP_INTEGER with
        // "port" gives "Property value is not an integer (port)". A null detail is appended as
        // "(null)".
        message += " (" + detail + ")";
    }

    /** ManagerException constructor with message */
    public ManagerException(String message)
    {
        // This constructor leaves the code at its default of -1.
        this.message = message;
    }

    /** Get the message of a manager exception */
    @Override
    public String toString()
    {
        // Returns only the built text, without the class name that Throwable.toString would add.
        return message;
    }

    /** Get the message of a manager exception */
    @Override
    public String getMessage()
    {
        return message;
    }

    /**
     * -1 is outside 0..LAST_STATUS and marks an exception built from a plain message.
     */
    private int code = -1;
    private String message;
}
