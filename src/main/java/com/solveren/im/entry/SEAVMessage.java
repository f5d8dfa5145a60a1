/*
 * Plain holder pairing a user JID with a data string.
 */
package com.solveren.im.entry;

public class SEAVMessage {
	public String userJid;
	public String data;
}
