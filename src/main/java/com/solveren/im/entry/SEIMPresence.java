/*
 * Plain holder for a presence value, its mode and identity name.
 */
package com.solveren.im.entry;

public class SEIMPresence {
	public String presence;
	public String mode;
	public String identityName;
}
