package com.talvoBex;

import java.util.Date;

/**
 * OleDate2 -- a descendant of the Date class that is set from an OLE automation date value
 **/
public class OleDate2 extends Date {

	private final static double HALF_SECOND = .5 / (60*60*24);
	/**
	 * Days before each month in a non-leap year; the final 365 stops the month scan at December.
	 */
	private final static int rgMonthDays[] = {0,31,59,90,120,151,181,212,243,273,304,334,365};

//
// generate a date from an oledate value
//
	public OleDate2(double dtOle) {
		super(0L);
		setDate(dtOle);
	}

// dt is an OLE date: days since 30 December 1899, fraction is the time of day
	@SuppressWarnings("deprecation")
	public void setDate(double dt) {
		double dtf;
		int year,month,day;
		int seconds, minutes, hours;
		long date,tim,temp,days;
		long n400Years,nCentury,n4Years,nYear;
		boolean leap4;

		// Rounds to the nearest second (half a second is .5/86400 of a day), away from zero for
		// negative dates.
		if(dt > 0.0)
			dt = dt + HALF_SECOND;
		else
			dt = dt - HALF_SECOND;

		date = (long)dt;

		// Counts days from the start of year 0 so the 400-year split yields the calendar year; 2.0
		// gives 693961, then 1 January 1900.
		date += 693959L; 

		// Time comes from the absolute value, so negative dates still count forward from midnight.
		dtf = Math.abs(dt);
		dtf = dtf - (Math.floor(dtf));
		tim = (long)(dtf * (24L * 60L * 60L));

		// split the day count into 400-year, century, 4-year and single year parts
		n400Years = date / 146097L;
		// 146097, 36524 and 1461 are days in 400 years, a century without its leap day, and 4
		// years.
		days = date % 146097L;
		nCentury = (days - 1L) / 36524L;
		leap4 = true;

		if(nCentury != 0L) {
			days = (days - 1L) % 36524L;
			n4Years = (days + 1L) / 1461L;
			if(n4Years != 0L)
				days = (days + 1L) % 1461L;
			else
				leap4 = false;	// first 4 years of a century without a leap year
		}
		else {
			n4Years = days / 1461L;
			days = days % 1461L;
		}

		if(leap4) {
			nYear = (days - 1L) / 365L;
			if(nYear != 0L)
				days = (days - 1L) % 365L;
		}
		else {
			nYear = days / 365L;
			days %= 365L;
		}

		year = (int)(n400Years * 400L + nCentury * 100L + n4Years * 4L + nYear);

		if(nYear == 0L && leap4 && days == 59L) {
			// February 29 of a leap year
			month = 2;
			day = 29;
		}
		else {
			// Past February 29 of a leap year, drop one day so the non-leap table fits.
			if(nYear == 0L && leap4 && days >= 59L)
				days -= 1L;
			days += 1L;
			// start from a month that is never past the real one, then scan forward
			for (month = (int)(days / 32L + 1L); days > rgMonthDays[month]; month++)
				;
			day = (int)(days - rgMonthDays[month - 1]);
		}

		if ( tim == 0L ) {
			seconds = minutes = hours = 0;
		} else {
			seconds = (int)(tim % 60L );
			temp = tim / 60L;
			minutes = (int)(temp % 60L);
			hours = (int)(temp / 60L);
		}
		
		// Day 1 first, so no step rolls over a day that the month or year in between lacks.
		super.setDate(1);
		setYear(year - 1900);
		setMonth(month - 1);
		super.setDate(day);
		setHours(hours);
		setMinutes(minutes);
		setSeconds(seconds);
	}

}
