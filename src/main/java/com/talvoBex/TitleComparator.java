/*
 * Orders nodes by outline title, ignoring case by lowercasing both titles before comparing.
 */
package com.talvoBex;

import java.util.Comparator;

public class TitleComparator implements Comparator<TreeNode> {
	public int compare(TreeNode lhs, TreeNode rhs) {
		return lhs.getOutlineTitle().toLowerCase().compareTo(rhs.getOutlineTitle().toLowerCase());
	}
}
