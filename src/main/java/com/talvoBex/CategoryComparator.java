/*
 * Orders tree nodes by category, ignoring case. A null category is set to an empty string on the
 * node itself, so it sorts first.
 */
package com.talvoBex;

import java.util.Comparator;

// Comparator to compare two TreeNode Categories
public class CategoryComparator implements Comparator<TreeNode> {

    @Override
    public int compare(TreeNode o1, TreeNode o2) {

        if (o1.getCat() == null) {
            o1.setCat("");
        }

        if (o2.getCat() == null) {
            o2.setCat("");
        }
        return o1.getCat().toLowerCase().compareTo(o2.getCat().toLowerCase());
    }
}
