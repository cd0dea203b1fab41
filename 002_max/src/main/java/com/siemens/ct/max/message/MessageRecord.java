package com.siemens.ct.max.message;

// A stored message with its kinds, texts and read status.
public class MessageRecord {
	/**
	 * The id doubles as the store key and, when numeric, as a millisecond timestamp shown in the
	 * list.
	 */
	public String id;
	public int status;
	public int category;
	public int contentKind;
	public int actionKind;
	public String title;
	public String note;
	public String link;
	public String body;
}
