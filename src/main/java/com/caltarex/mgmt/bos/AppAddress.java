/*
 * Describes the network endpoints of one application instance on a host and stores them in a
 * FastCache. The key is "host/name/instance"; the value holds the id, the address count, every
 * address as modified UTF, then the ports as ints. The byte-array constructor splits the key on
 * '/' and reads the value in the same order, reading as many ports as addresses, so both arrays
 * must have equal length for the data to read back.
 */
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.StringTokenizer;

public class AppAddress {

    public AppAddress(String host,
            String name,
            int id,
            String instance,
            String[] addresses,
            int[] ports) {
        this.host = host;
        this.name = name;
        this.id = id;
        this.instance = instance;
        this.addresses = addresses;
        this.ports = ports;
    }

    public AppAddress(byte[] name, byte[] v) throws Exception {
        // StringTokenizer skips empty tokens, so a key such as "h//i" yields two tokens and the
        // third nextToken throws NoSuchElementException; a '/' inside any part shifts the fields.
        StringTokenizer st = new StringTokenizer(new String(name), "/");
        this.host = st.nextToken();
        this.name = st.nextToken();
        this.instance = st.nextToken();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(v));
        this.id = dis.readInt();
        int nb = dis.readInt();
        this.addresses = new String[nb];
        for (int i = 0; i < nb; i++)
            this.addresses[i] = dis.readUTF();
        this.ports = new int[nb];
        for (int i = 0; i < nb; i++)
            this.ports[i] = dis.readInt();
        dis.close();
    }

    public void store(FastCache fc) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream _dos = new DataOutputStream(baos);
        _dos.writeInt(this.id);
        _dos.writeInt(this.addresses.length);
        for (int i = 0; i < this.addresses.length; i++)
            _dos.writeUTF(this.addresses[i]);
        for (int i = 0; i < this.ports.length; i++)
            _dos.writeInt(this.ports[i]);
        // The key is encoded with the platform charset here and decoded the same way by new
        // String(name) in the reading constructor.
        fc.update(11, (this.host + "/" + this.name + "/" + this.instance).getBytes(), baos
                .toByteArray(), 0, true);
        // DataOutputStream writes straight through to the ByteArrayOutputStream without buffering,
        // so the bytes taken before close are already complete.
        _dos.close();
    }

    public String getName() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }

    public String getInstance() {
        return this.instance;
    }

    public String getHost() {
        return this.host;
    }

    public String[] getAddresses() {
        return this.addresses;
    }

    public int[] getPorts() {
        return this.ports;
    }

    private String name;
    private int id;
    private String instance;
    private String host;
    private String[] addresses = new String[0];
    private int[] ports = new int[0];

}
