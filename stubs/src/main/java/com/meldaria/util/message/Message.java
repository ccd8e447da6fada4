// Replacement for com.meldaria.util.message.Message: a message of the in-process broadcaster.
package com.meldaria.util.message;

import java.io.Serializable;

public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A sender that takes replies. */
	public static abstract class Result implements Serializable {
		private static final long serialVersionUID = 1L;

		public abstract void send(String reply);
	}

	private String domain;

	private String id;

	private Object data;

	private Object sender;

	/** domain: the group of receivers; id: the subject within it. */
	public Message(String domain, String id, Object data, Object sender) {
		this.domain = domain;
		this.id = id;
		this.data = data;
		this.sender = sender;
	}

	public String getDomain() {
		return domain;
	}

	public String getId() {
		return id;
	}

	public Object getData() {
		return data;
	}

	public Object getSender() {
		return sender;
	}

	@Override
	public String toString() {
		return domain + "/" + id + (data == null ? "" : ": " + data);
	}
}
