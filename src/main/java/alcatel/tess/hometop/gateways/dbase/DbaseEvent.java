package alcatel.tess.hometop.gateways.dbase;

/**
 * The DbaseEvent class is used to describe an event.
 */

public class DbaseEvent {

  /** A record has been createad on dbase. */
  public static final int DB_CREATE_EVT = 1;
  /** A record has been updated on dbase. */
  public static final int DB_UPDATE_EVT = 2;
  /** A record has been removed from dbase. */
  public static final int DB_REMOVE_EVT = 4;
  /** Ping message (used to verify if the connection is still alive). */
  public static final int DB_PING_EVT = 8;

  /** The communication class.
   */
  private com.caltarex.dbase.api.DbaseEvent comDb  = null;

  /**
   * Internal method.
   */

  public DbaseEvent(
		    int   event
		    ) 
  {
    // All state lives in the wrapped API event; the getters and setters below only delegate to it,
    // so this class keeps no key, value or event code of its own.
    comDb = new com.caltarex.dbase.api.DbaseEvent(event);
    
  }

  /**
   * Gets the event status.
   * @return  the event status DB_CREATE_EVT, DB_UPDATE_EVT, DB_REMOVE_EVT
   *          or DB_PING_EVT.
   */

  public int getEvent() {return(comDb.getEvent());}

  /**
   * Gets the key value (the key identifies a record in the database).
   * @return the key value.
   */

  public byte[] getKey() {return(comDb.getKey());}

  /**
   * Sets The key value.
   * @param  K The key value.
   */

  public void setKey(byte[] K) {comDb.setKey(K);}
  

  /**
   * Gets the record value.
   * @return The record value.
   */

  public byte[] getValue() {return(comDb.getValue());}

  /**
   * Sets the record value.
   * @param  V The record value.
   */

  public void setValue(byte[] V) {comDb.setValue(V);}

  
}
