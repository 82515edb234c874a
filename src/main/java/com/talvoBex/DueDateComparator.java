/*
 * Orders tree nodes by completion due date, earliest first. Dates are parsed as "yyyy-MM-dd
 * HH:mm:ss" in the device's default time zone and compared as milliseconds.
 */
package com.talvoBex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

// Comparator to compare two TreeNode Due Dates
public class DueDateComparator implements Comparator<TreeNode> {

    @Override
    public int compare(TreeNode o1, TreeNode o2) {

        // A null, empty or unparsable date leaves the value at 0, the epoch. Such nodes therefore
        // sort before any date after the epoch, and compare equal to each other.
        long sDateA = 0;
        String sDueA = o1.getComplDueDate();
        long sDateB = 0;
        String sDueB = o2.getComplDueDate();

        // A new formatter is built on every comparison. The pattern needs exactly one space
        // between the date and the time.
        SimpleDateFormat sdfds = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        TimeZone tz = TimeZone.getDefault();
        sdfds.setTimeZone(tz);


        if (o1.getComplDueDate() == null) {
        } else {
            if (o1.getComplDueDate().length() > 0) {
                try {
                    Date date = sdfds.parse(sDueA);
                    sDateA = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        if (o2.getComplDueDate() == null) {
        } else {
            if (o2.getComplDueDate().length() > 0) {
                try {
                    Date date = sdfds.parse(sDueB);
                    sDateB = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // The millisecond values are compared as numbers.
        return Long.valueOf(sDateA).compareTo(sDateB);
    }
}
