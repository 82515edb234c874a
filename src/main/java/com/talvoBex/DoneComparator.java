package com.talvoBex;

import java.util.Comparator;

// Comparator to compare two TreeNode percentages
public class DoneComparator implements Comparator<TreeNode> {

    @Override
    public int compare(TreeNode o1, TreeNode o2) {

        // Sorts ascending by percent done. The cast boxes the int so Integer.compareTo can be
        // used.
        return ((Integer) o1.getPercentDone()).compareTo(o2.getPercentDone());
    }

}
