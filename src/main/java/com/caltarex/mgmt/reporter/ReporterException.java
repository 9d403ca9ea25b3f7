/*
 * Carries a numeric Reporter status code with a fixed message per code, or a message supplied by
 * the caller.
 */
package com.caltarex.mgmt.reporter;

public class ReporterException extends Exception {
    public static final int REPORTER_INTERFACE = 0;
    public static final int APP_PARAMS = 1;
    public static final int PARENT_INSTANCE = 2;
    public static final int NO_RECIPIENT = 3;
    public static final int NOT_FOUND = 4;
    public static final int DB_ACCESS = 5;
    
    private static final int LAST_STATUS = 5;
    /**
     * Indexed by the code constants 0 to 5; LAST_STATUS must equal the last index.
     */
    private static final String[] codeStrings = {
	    "No ReporterInterface implementation provided",
	    "Invalid application generic parameters",
        "Invalid parent instance name",
        "Null or empty message recipient",
        "Property not found",
	    "Database access error" };

    public ReporterException(int code) {
        this.code = code;
        // Codes outside 0 to LAST_STATUS get "Unknown error".
        if (code < 0 || code > LAST_STATUS) {
            message = "Unknown error";
        } else {
            message = codeStrings[code];
        }
    }

    /**
     * Leaves code at -1.
     */
    public ReporterException(String msg) {
        this.message = msg;
    }

    /**
     * Returns only the message text; getMessage is not overridden and returns null, because no
     * message is passed to Exception.
     */
    public String toString() {
        return this.message;
    }

    private int code = -1;
    private String message;
}
