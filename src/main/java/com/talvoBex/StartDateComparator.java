/*
 * Orders tree nodes by start date, parsing each with a new yyyy-MM-dd HH:mm:ss format in the
 * default time zone.
 */
package com.talvoBex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.TimeZone;

public class StartDateComparator implements Comparator<TreeNode> {
	public int compare(TreeNode lhs, TreeNode rhs) {
		String d1String = lhs.getStartDate();
        String d2String = rhs.getStartDate();
        // A missing, empty or unparseable date stays 0, so such nodes sort together before any
        // date after the epoch.
        long d1 = 0, d2 = 0;
            // Parsing the date
	        SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
	        dateFormat.setTimeZone(TimeZone.getDefault());
	        if (lhs.getStartDate() != null && lhs.getStartDate().length() > 0) {
	        	try {
					d1 = dateFormat.parse(d1String).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
	        }
	        if (rhs.getStartDate() != null && rhs.getStartDate().length() > 0) {
	        	try {
					d2 = dateFormat.parse(d2String).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
	        }
	        // Compare the long values
		return Long.valueOf(d1).compareTo(d2);
	}

}
