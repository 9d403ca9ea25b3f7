/*
 * Wraps a code, a delivery flag, a reply address and an optional UserMessage for delivery through
 * FastCache. send serializes the code, the flag, replyTo, the payload class name (empty when there
 * is no payload) and then the payload's own encoding. The byte constructor reads them in the same
 * order and rebuilds the payload through Utils.create and decode. The recipient is not part of the
 * buffer.
 */
package com.caltarex.mgmt.bos;

import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message {
	
	private String recipient;
	private int code;
	private boolean deliverToAll;
	private String replyTo;
	private UserMessage userMessage;

	public Message (String recipient, int code, boolean deliverToAll, String replyTo, UserMessage userMessage) {
		this.recipient = recipient;
		this.code = code;
		this.deliverToAll = deliverToAll;
		// A null replyTo becomes an empty string, so writeUTF in send does not fail.
		this.replyTo = ((replyTo == null) ? "" : replyTo);
		this.userMessage = userMessage;
	}

	public Message (byte[] buf) throws Throwable {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
		this.code = in.readInt();
		this.deliverToAll = in.readBoolean();
		this.replyTo = in.readUTF();
		String className = in.readUTF();
		// The named payload class must be creatable by name and must implement UserMessage, or the
		// cast fails.
		if (className.equals("")) {
			userMessage = null;
		} else {
			userMessage = (UserMessage) Utils.create(className);
			userMessage.decode(in);
		}
		in.close();
	}

	public void send(FastCache fastCache) throws Throwable {
		// Uses service 7 when the caller does not name one.
		send(7, fastCache);
	}	

	public void send(int service, FastCache fastCache) throws Throwable {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		out.writeInt(code);
		out.writeBoolean(deliverToAll);
		out.writeUTF(replyTo);
		if (userMessage == null) {
			out.writeUTF("");
		} else {
			out.writeUTF(userMessage.getClass().getName());
			userMessage.encode(out);
		}
		fastCache.getKey(service, recipient, recipient.length()+4, baos.toByteArray(), 4);
		out.close();
	}
	
	public int getCode() {
		return code;
	}

	public boolean deliverToAll() {
		return deliverToAll;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public UserMessage getUserMessage() {
		return userMessage;
	}

}
