/*
 * Decodes an application description from a name and a binary value, then exposes it read-only.
 * The value is read in this order: id, command, controlled, unique, check command, stop command,
 * sudo flag, priority, external flag, kill delay, then a count followed by that many counter
 * names, then a count followed by that many options of code, label and warning. Instances sort by
 * name through compareTo.
 */
package com.caltarex.mgmt.bos;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class AppDesc
        implements Comparable {

    /**
     * The order of reads defines the value format; a value that is too short throws EOFException,
     * and no object is created.
     */
    public AppDesc(byte[] name, byte[] v) throws Exception {
        this.name = new String(name);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(v));
        this.id = dis.readInt();
        this.command = dis.readUTF();
        this.controlled = dis.readBoolean();
        this.unique = dis.readBoolean();
        this.appCheckCommand = dis.readUTF();
        this.appStopCommand = dis.readUTF();
        this.canSudo = dis.readBoolean();
        this.priority = dis.readInt();
        this.external = dis.readBoolean();
        this.killDelay = dis.readInt();
        // counters
        int nb = dis.readInt();
        // A count of zero or less adds nothing.
        for (int i = 0; i < nb; i++)
            this.counters.add(dis.readUTF());
        // options
        nb = dis.readInt();
        for (int i = 0; i < nb; i++)
            this.options.add(new Option(dis));

        dis.close();
    }

    public String getName() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }

    public String getCommand() {
        return this.command;
    }

    public boolean isControlled() {
        return this.controlled;
    }

    public boolean isUnique() {
        return this.unique;
    }

    public String getAppCheckCommand() {
        return this.appCheckCommand;
    }

    public String getAppStopCommand() {
        return this.appStopCommand;
    }

    public boolean canSudo() {
        return this.canSudo;
    }

    public int getPriority() {
        return this.priority;
    }

    public boolean isExternal() {
        return this.external;
    }

    public int getKillDelay() {
        return this.killDelay;
    }

    /**
     * Returns the field itself, so changes made by a caller alter this description.
     */
    public Vector getCounters() {
        return this.counters;
    }

    public Vector getOptions() {
        return this.options;
    }

    public String toString() {
        return this.name;
    }

    /**
     * Case-sensitive and by name only: "Zeta" sorts before "alpha", and an argument that is not an
     * AppDesc throws ClassCastException.
     */
    public int compareTo(Object o) {
        return this.name.compareTo(((AppDesc) o).getName());
    }

    public class Option {

        /**
         * Package-private, so only code in this package can build options, each from three
         * consecutive stream fields.
         */
        Option(DataInputStream dis) throws Exception {
            this.code = dis.readInt();
            this.label = dis.readUTF();
            this.warning = dis.readUTF();
        }

        public int getCode() {
            return this.code;
        }

        public String getLabel() {
            return this.label;
        }

        public String getWarning() {
            return this.warning;
        }

        private int code;
        private String label;
        private String warning;

    }

    private String name;
    private int id;
    private String command;
    private boolean controlled;
    private boolean unique;
    private String appCheckCommand;
    private String appStopCommand;
    private boolean canSudo;
    private int priority;
    private boolean external;
    private int killDelay;
    private Vector counters = new Vector();
    private Vector options = new Vector();

}
