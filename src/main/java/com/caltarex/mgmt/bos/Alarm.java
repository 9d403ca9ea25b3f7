/*
 * Holds one alarm or event record and converts it to and from a fixed binary layout: timestamp in
 * seconds as an int, then host, name and instance as modified UTF, then level as an int, message
 * as UTF, and alarm code as an int. Alarm(byte[]) reads the fields in exactly the order
 * toByteArray writes them, so the two must change together. store hands the bytes to a FastCache,
 * while toString and coreString render name, instance and message for display, with toString
 * adding a formatted timestamp.
 */
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.api.MessageAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Alarm
        implements MessageAPI {

    private static SimpleDateFormat df = new SimpleDateFormat(
            "yyyy/MM/dd' 'HH:mm:ss");

    // client-side
    private String label;

    // shared
    private Date timeStamp;
    private String host;
    private String name;
    private String instance;
    private int level; // 0: notif., 1: event/info, 2: alarm/warn. 3: evt/err, 4: alarm/err
    private String message;
    private int alarmCode;

    /**
     * Null strings become "" so that toByteArray can write every string field; the timestamp is
     * the creation time in milliseconds.
     */
    public Alarm(String host,
            String name,
            String instance,
            int level,
            int alarmCode,
            String message) {
        this.timeStamp = new Date();
        this.host = host;
        if (host == null)
            this.host = "";
        this.name = name;
        if (name == null)
            this.name = "";
        this.instance = instance;
        if (instance == null)
            this.instance = "";
        this.level = level;
        this.alarmCode = alarmCode;
        this.message = message;
        if (message == null)
            this.message = "";
    }

    public Alarm(byte[] v) throws Exception {

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(v));
        // The 1000L makes the multiplication long, so 1,000,000,000 s becomes 1,000,000,000,000 ms
        // without int overflow. Sub-second precision is lost in a round trip: a time of
        // 12:00:00.750 comes back as 12:00:00.000.
        this.timeStamp = new Date(dis.readInt() * 1000L);
        this.host = dis.readUTF();
        this.name = dis.readUTF();
        this.instance = dis.readUTF();
        this.level = dis.readInt();
        this.message = dis.readUTF();
        this.alarmCode = dis.readInt();
        dis.close();
    }

    public void store(FastCache fc) throws Exception {
        // Passes the serialized form to the cache; when toByteArray returns null, that null is
        // what gets passed.
        fc.getKey(14, null, 4, toByteArray(), Integer.MAX_VALUE);
    }

    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream _dos = new DataOutputStream(baos);
            // These values are stored in seconds. But for compatibility reason we keep this class using ms
            _dos.writeInt((int) (this.timeStamp.getTime() / 1000));
            _dos.writeUTF(this.host);
            _dos.writeUTF(this.name);
            _dos.writeUTF(this.instance);
            _dos.writeInt(this.level);
            _dos.writeUTF(this.message);
            _dos.writeInt(this.alarmCode);

            return baos.toByteArray();
        }
        catch (Exception ex) {
            // Any write failure yields null instead of an exception; for example, a string whose
            // encoding exceeds 65535 bytes makes writeUTF throw UTFDataFormatException.
            return null;
        }
    }

    // client-side
    public String getLabel() {
        return this.label;
    }

    // shared
    public Date getTimeStamp() {
        return this.timeStamp;
    }

    public String getHost() {
        return this.host;
    }

    public String getName() {
        return this.name;
    }

    public String getInstance() {
        return this.instance;
    }

    public int getLevel() {
        return this.level;
    }

    public boolean isNotification() {
        return (this.level == 0);
    }

    /**
     * Levels outside 0 to 4 count as neither notification, event nor alarm.
     */
    public boolean isEvent() {
        return (this.level == 1 || this.level == 3);
    }

    public boolean isAlarm() {
        return (this.level == 2 || this.level == 4);
    }

    public int getAlarmCode() {
        return this.alarmCode;
    }

    public String getMessage() {
        return this.message;
    }

    public int getType() {
        return 0;
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        String ts;
        // SimpleDateFormat is not thread-safe, so the shared formatter is used under its own lock.
        synchronized (df) {
            ts = df.format(this.timeStamp);
        }
        result.append(ts + ": ");
        // For name "db", instance "i1" and message "down", this gives "<timestamp>: db (i1):
        // down"; with an empty instance it gives "db: down", and with an empty name only the
        // message.
        if (this.name != null && !this.name.equals("")) {
            if ((this.instance != null) && !this.instance.equals(""))
                result.append(this.name + " (" + this.instance + "): "
                        + this.message);
            else
                result.append(this.name + ": " + this.message);
        } else
            result.append(this.message);
        return result.toString();
    }

    /**
     * Same text as toString, without the timestamp prefix.
     */
    public String coreString() {
        StringBuffer result = new StringBuffer();

        if (this.name != null && !this.name.equals("")) {
            if ((this.instance != null) && !this.instance.equals(""))
                result.append(this.name + " (" + this.instance + "): "
                        + this.message);
            else
                result.append(this.name + ": " + this.message);
        } else
            result.append(this.message);
        return result.toString();
    }

}
