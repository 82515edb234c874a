package com.talvoBex;

import java.util.Date;

/**
 * Converts dates to the OLE Automation date format,
 * which is a floating point number of days elapsed
 * since 30-Dec 1899.
 */
public class OleDate
    extends java.util.Date
{
    public
    OleDate (java.util.Date d)
    {
        super (d.getTime ());
    }
    public double
    toDouble ()
    {
        // These getters read the fields in the default time zone.
        int year        = getYear()+1900;
        int month       = getMonth()+1;
        int day         = getDate();
        int hour        = getHours();
        int minute      = getMinutes();
        int seconds     = getSeconds();
        boolean is_leap = (((year &  3) == 0) &&
                            ((year % 100) != 0 || (year % 400) == 0));
        // Counts days from a fixed origin, including leap days up to and including this year, then
        // subtracts the count for 30-Dec-1899. Example: 1899-12-30 gives 693135+474-18+4+334+30 =
        // 693959, so 0.
        long days = ((((long) year) * 365)
                     + (year / 4) - (year / 100)
                     + (year / 400)
                     + rgMonthDays[month-1]
                     + day);
        // the leap day of the current year is already counted above
        if (month <= 2 && is_leap)
              --days;
        // day number of 30-Dec-1899
        days -= 693959;
        double dseconds = (hour * 3600 + minute * 60 + seconds) / 86400.0;
        // Before the epoch the time of day moves the value further from zero, so 6:00 on day -1 is
        // -1.25, not -0.75.
        return days + (days < 0 ? -dseconds : dseconds);
    }
    private static final int[] rgMonthDays = {
        0,      // days so far in January: none
        31,     // days so far in February
        59,     // days so far in March
        90,     //   "   "   "   "   April
        120,    //   "   "   "   "   May
        151,    //   "   "   "   "   June
        181,    //   "   "   "   "   July
        212,    //   "   "   "   "   August
        243,    //   "   "   "   "   September
        273,    //   "   "   "   "   October
        304,    //   "   "   "   "   November
        334,    //   "   "   "   "   December
        365
    };
}
