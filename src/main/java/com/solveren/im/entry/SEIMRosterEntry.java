/*
 * A plain holder: the groups list starts empty and is public, for callers to fill and read
 * directly.
 */
package com.solveren.im.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * The roster as a list of groups.
 */
public class SEIMRosterEntry {
	public List<SEIMGroup> groups = new ArrayList<SEIMGroup>();
}
