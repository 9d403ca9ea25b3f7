package alcatel.tess.hometop.gateways.dbase;

//-----------------------------------------------------------------------
//*** classes
//-----------------------------------------------------------------------

/**
 * The DbaseException can be thrown by every dbase methods.
 */

public class DbaseException extends Exception {

  /**
   * The communication class.
   */
  private com.caltarex.dbase.api.DbaseException comDb  = null;

  /** 
   * Code returned by the successful operation.
   */

  static public final int   DB_OK          = 0;

  /**
   * Out of memory.
   */

  static public final int   DB_MEMORY      = -1;

  /**
   * Unable to open a socket.
   */

  static public final int   DB_SOCK_OPEN   = -2;

  /**
   * Unable to resolve the hostname.
   */

  static public final int   DB_HOST_NAME   = -3;

  /**
   * Unable to connect to the serveur.
   */

  static public final int   DB_SOCK_CONNECT= -4;

  /**
   * Error in writing data.
   */

  static public final int   DB_SOCK_WRITE  = -5;

  /**
   * Error in reading data (may be caused by a premature EOF).
   */

  static public final int   DB_SOCK_READ   = -6;

  /**
   * The specified buffer is too large.
   */

  static public final int   DB_BUF_SIZE    = -7;

  /**
   * The call needs a key and none has been specified.
   */

  static public final int   DB_NO_KEY      = -8;

  /**
   * Bad data message size.
   */

  static public final int   DB_DATASIZE    = -9;

  /**
   * The key is too small.
   */

  static public final int   DB_SMALL_KEY   = -10;

  /**
   * The key is too large.
   */

  static public final int   DB_LARGE_KEY   = -11;

  /**
   * The value is too large.
   */

  static public final int   DB_LARGE_VALUE = -12;

  /**
   * The record is not found (get, update or remove).
   */

  static public final int   DB_NOT_FOUND   = -13;

  /**
   * Error in a so-called "create" request (in the Java API it is returned
   * when the key already exists).
   */

  static public final int   DB_EXISTS      = -14;

  /**
   * Bad applicationId for the "extract key" call.
   */

  static public final int   DB_INV_APPLID  = -15;

  /**
   * The record does not contain the application id.
   */

  static public final int   DB_NO_APPLID   = -16;

  /**
   * The key does not belong to the list.
   */

  static public final int   DB_KEY_SIZE    = -17;

  /**
   * Error in the event extraction.
   */

  static public final int   DB_UNKEVENT    = -18;

  /**
   * Error in the event extraction (no waiting event)
   */

  static public final int   DB_NOEVENT     = -19;

  /**
   * The key operation is invalid (not "k_lock" or "k_unlock").
   */

  static public final int   DB_INV_LOCK    = -20;

  /**
   * The server does not accept more than one lock
   * on a single record.
   */

  static public final int   DB_LOCK_AGAIN  = -21;

  /**
   * Error during unlock: no lock has been set.
   */

  static public final int   DB_NO_LOCK     = -22;

  /**
   * Error in reading encrypted value.
   */

  static public final int   DB_DECRYPT     = -23;

  /**
   * Database is accessible in read-only mode.
   */

  static public final int   DB_READ_ONLY   = -24;

  /**
   * A list cannot be sent. Reason of this error is to big list.
   */

  static public final int   DB_NO_LIST     = -25;

  /**
   * The socket keepalive timer has expired.
   */

  static public final int   DB_SOCK_TIMER  = -26;

  /**
   * Invalid command on server side.
   */

  static public final int   DB_UNK_COMMAND = -27;

  // last error status
  static private final int LAST_STATUS = 27;

  /**
   * Internal method for building exception.
   * @param  status  Status of the
   *         communication with the dbase 
   *         system. 
   */
  public DbaseException(
			int			status
			) 
    {
      // Nothing is passed to the Exception superclass, so getMessage() and getCause() stay null.
      // The status and text are reachable only through getStatus, getString and toString, which
      // read the wrapped object.
      comDb = new com.caltarex.dbase.api.DbaseException(status);
    }

  /**
   * Internal method for building exception.
   * @param  status  Status of the
   *         communication with the dbase  
   *         system.
   * @param  Msg     A message describing the exception. 
   */
  public DbaseException(
			int			status,
			String		Msg
			) 
  {
    // Msg is handed only to the wrapped object. Callers read it back through getString or
    // toString, not getMessage(). Codes are DB_OK (0) or a negative DB_* value.
    comDb = new com.caltarex.dbase.api.DbaseException(status,Msg);
  }
	
  
  /**
   * Gets the status code of the dbase request (see static members).
   * @return  the status code.
   */
  public int			      getStatus() {return(comDb.getStatus());}

  /**
   * Gets the message string.
   * @return a message describing the return status.
   */
  public String			  getString() {return(comDb.getString());}

  
  /**
   * Gets a string describing the exception.
   * @return  a string describing the error.
   */

  public String			  toString() {return(comDb.toString());}


}
