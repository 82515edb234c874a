/*
 * Orders task nodes by ascending numeric priority, treating an empty priority string as 0.
 */
package com.talvoBex;

import java.util.Comparator;

/**
 * Comparator used to sort tasks by priority
 *
 */
public class PrioComparator implements Comparator<TreeNode> {

	@Override
	public int compare(TreeNode n1, TreeNode n2) {
		String p1 = n1.getPriority(), p2 = n2.getPriority();
		// E.g. "" against "2" compares 0 with 2.
		Integer val1 = 0, val2 = 0;
		if (p1.length() > 0) {
			 val1 = Integer.valueOf(p1);
		}
		if (p2.length() > 0) {
			 val2 = Integer.valueOf(p2);
		}
		return val1.compareTo(val2);
	}

}
