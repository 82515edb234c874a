/*
 * Orders nodes by status in case-sensitive string order; a null status is replaced on the node
 * itself by an empty string, which sorts first.
 */
package com.talvoBex;

import java.util.Comparator;

public class StatusComparator implements Comparator<TreeNode> {
	public int compare(TreeNode lhs, TreeNode rhs) {
		if (lhs.getStatus() == null) lhs.setStatus("");
		if (rhs.getStatus() == null) rhs.setStatus("");
		return lhs.getStatus().compareTo(rhs.getStatus());	
	}
}
