/*
 * Shows a month grid where the user taps a day and hands that date back to the calling activity.
 * onCreate applies the saved theme, reads today's date and fills monthDates through drawMonth; the
 * grid adapter draws those strings, and the previous and next buttons move mMonth and mYear,
 * recompute startBox and redraw. A tapped cell sets mDay and the date label. OK returns day,
 * zero-based month and year as extras with RESULT_OK, while None returns RESULT_CANCELED. The
 * listeners, drawMonth and the adapter all read and write the same fields, mMonth, mYear, mDay and
 * startBox.
 */
package com.talvoBex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarPick extends Activity {

    private TextView tvNewDate;
    private TextView moMonth;
    private GridView gv;

    private final String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    /**
     * Labels for the grid cells: an empty string for each blank cell before the 1st, then "1" up
     * to the month's last day. drawMonth rebuilds it for each month.
     */
    private final List<String> monthDates = new ArrayList<String>();
    /**
     * Calendar.DAY_OF_WEEK of the shown month's first day, 1 for Sunday through 7 for Saturday.
     * The grid's click handler can raise 1 to 8, and each month change sets it again.
     */
    private int startBox;
    /**
     * Zero-based month, as in Calendar.MONTH. The month buttons keep it in the range 0 to 11.
     */
    private int mMonth;
    private int mYear;
    private int mDay;
    /**
     * Short date format for the device locale, used for every update of the date label.
     */
    private DateFormat df;
    /**
     * Month and year at start-up. The adapter compares against them to decide whether any cell is
     * highlighted.
     */
    private int todayMonth;
    private int todayYear;
    /**
     * Set by getPrefs to match the theme: black for the light theme, white for the dark one.
     */
    private int textClr = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView inflates the layout, or these views won't
        // use it. getPrefs also picks textClr for the grid cells.
        getPrefs();
        setContentView(R.layout.month_calendar);

        Button none = (Button) this.findViewById(R.id.btnNone);
        final Button acceptDate = (Button) this.findViewById(R.id.btnOK);
        moMonth = (TextView) this.findViewById(R.id.btnMonth);
        final Button btnNextMonth = (Button) this.findViewById(R.id.btnNextMonth);
        final Button btnPrevMonth = (Button) this.findViewById(R.id.btnPrevMonth);
        tvNewDate = (TextView) this.findViewById(R.id.tvDate);
        tvNewDate.setTextColor(Color.parseColor("#E77A26"));

        Calendar c = null;

        try {
            c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            todayMonth = mMonth;
            todayYear = mYear;
            mDay = c.get(Calendar.DAY_OF_MONTH);
            // Moving to the 1st of the month gives the weekday the month starts on. That weekday
            // fixes how many blank cells come before day 1.
            c.set(mYear, mMonth, 1);
            startBox = c.get(Calendar.DAY_OF_WEEK);
        } catch (Exception e) {
            Toast.makeText(CalendarPick.this, "Error getting calendar instance" + "\n" + e.toString(), Toast.LENGTH_LONG)
                    .show();
            e.printStackTrace();
        }

        // Format date for display in correct locale
        Date cur = null;
        try {
            df = android.text.format.DateFormat.getDateFormat(CalendarPick.this);
            TimeZone tz = TimeZone.getDefault();
            df.setTimeZone(tz);
            Calendar cal = GregorianCalendar.getInstance();
            cal.set(mYear, mMonth, mDay);
            cur = cal.getTime();
        } catch (Exception e) {
            Toast.makeText(CalendarPick.this, "Error getting date format" + "\n" + e.toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        tvNewDate.setText(df.format(cur));
        // drawMonth runs before the adapter is built, so monthDates already holds the current
        // month when the grid first asks for cells.
        drawMonth();

        gv = (GridView) findViewById(R.id.grid);
        gv.setAdapter(new GridViewAdapter(this, monthDates));

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid starts its weeks on Monday, so the number of blanks is startBox minus
                // 2, or 6 when the month starts on Sunday. Raising 1 to 8 lets one formula,
                // position + 3 - startBox, give the day. For example, a Wednesday start has
                // startBox 4 and two blanks, so position 2 gives 2 + 3 - 4 = 1. A Sunday start
                // gives 6 + 3 - 8 = 1.
                if (startBox == 1) {
                    startBox = startBox + 7;
                }
                int day = position + 3;
                // Blank cells give 0 or less and are ignored, so mDay and the label stay as they
                // were.
                if (day - startBox > 0) {
                    mDay = day - startBox;
                    Calendar cal = GregorianCalendar.getInstance();
                    cal.set(mYear, mMonth, mDay);
                    Date selDate = cal.getTime();
                    tvNewDate.setText(df.format(selDate));
                }
            }
        });

        acceptDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // mDay is kept across month changes, so the returned day is the last one picked,
                // or today's if none was picked, cut to the shown month's last day.
                resultIntent.putExtra("Date", mDay);
                // Month is zero-based, as Calendar.MONTH gives it, so a caller must add 1 for a
                // human month number.
                resultIntent.putExtra("Month", mMonth);
                resultIntent.putExtra("Year", mYear);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No intent is attached, so the caller receives no date extras.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // The month buttons reuse the Calendar from onCreate only to find the weekday of each new
        // month's 1st.
        final Calendar monthCal = c;
        btnNextMonth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMonth += 1;
                gv.invalidateViews();
                // Stepping past December wraps to January, and the year goes up by one.
                if (mMonth == 12) {
                    monthCal.set(mYear + 1, 1, 1);
                    mMonth = 0;
                    mYear = mYear + 1;
                }

                monthCal.set(mYear, mMonth, 1);
                // startBox is set again before drawMonth, because drawMonth indexes calDays with
                // it. This also clears the 8 the click handler may have stored.
                startBox = monthCal.get(Calendar.DAY_OF_WEEK);
                drawMonth();
            }
        });
        btnPrevMonth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mMonth -= 1;
                gv.invalidateViews();
                // Stepping before January wraps to December, and the year goes down by one.
                if (mMonth == -1) {
                    mMonth = 11;
                    mYear = mYear - 1;
                }
                monthCal.set(mYear, mMonth, 1);
                startBox = monthCal.get(Calendar.DAY_OF_WEEK);
                drawMonth();
            }
        });

    }

    /**
     * A theme value of "0", which is also the default when none is saved, gives a light theme with
     * black text. Any other value gives a dark theme with white text. Holo variants are used on
     * Honeycomb and later.
     */
    private void getPrefs() {
        // Get the user preferences
        SharedPreferences settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        String theme = settings.getString("theme", "0");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (theme.contentEquals("0")) this.setTheme(android.R.style.Theme_Light_NoTitleBar);
            else this.setTheme(android.R.style.Theme_Black_NoTitleBar);
        } else {
            if (theme.contentEquals("0")) this.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
            else this.setTheme(android.R.style.Theme_Holo_NoActionBar);
        }

        if (theme.contentEquals("0")) {
            textClr = Color.BLACK;
        } else {
            textClr = Color.WHITE;
        }
    }


    /**
     * Rebuilds monthDates and both labels for mMonth and mYear. It relies on startBox, so callers
     * set startBox first.
     */
    private void drawMonth() {

        // February starts at 28 and is raised to 29 in leap years.
        int monthDays[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // Number of blank leading cells, indexed by startBox, for a week that starts on Monday.
        // Monday (2) gives 0, Tuesday (3) gives 1, and so on; Sunday (1) gives 6.
        int calDays[] = {5, 6, 0, 1, 2, 3, 4, 5};
        try {
            // Gregorian rule: a year divisible by 4 is a leap year, unless it is divisible by 100
            // and not by 400.
            if (mYear % 4 == 0 && mYear % 100 != 0 || mYear % 400 == 0) {
                monthDays[1] = 29;
            }
            moMonth.setText((months[mMonth]) + ", " + Integer.toString(mYear));
            // A kept day past this month's end becomes its last day, and the label shows the date
            // that OK returns.
            mDay = Math.min(mDay, monthDays[mMonth]);
            Calendar shown = GregorianCalendar.getInstance();
            shown.set(mYear, mMonth, mDay);
            tvNewDate.setText(df.format(shown.getTime()));

            // The list is cleared and refilled in place because the adapter's getView reads this
            // same field.
            monthDates.clear();
            for (int i = 0; i < calDays[startBox]; i++) {
                monthDates.add("");
            }

            for (int i = 1; i < monthDays[mMonth] + 1; ++i) {
                monthDates.add(Integer.toString(i));
            }

        } catch (Exception e) {
            Toast.makeText(CalendarPick.this, "month coudn't be drawn \n" + e.toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    /**
     * Turns each monthDates entry into a TextView cell, reading the outer monthDates, mDay and
     * textClr fields at draw time.
     */
    private class GridViewAdapter extends ArrayAdapter {
        final Context ctxt;

        GridViewAdapter(Context ctxt, List<String> monthDates) {
            super(ctxt, android.R.layout.simple_list_item_1, monthDates);
            this.ctxt = ctxt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused when the grid passes one in; otherwise a new TextView is
            // made.
            TextView tv = (TextView) convertView;

            if (tv == null) {
                tv = new TextView(ctxt);
            }
            tv.setTextSize(17);
            // Entries shorter than two characters get a leading space, so single-digit days line
            // up with two-digit ones. Blank cells become a single space.
            if (monthDates.get(position).length() < 2)
                tv.setText(" " + monthDates.get(position));
            else
                tv.setText(monthDates.get(position));

            tv.setTextSize(20);  // date font
            tv.setPadding(5, 0, 0, 0);
            // Only while the first-shown month is displayed does the cell matching mDay turn blue.
            // Other cells use the theme text color.
            tv.setTextColor(textClr);
            if (mMonth == todayMonth && mYear == todayYear) {
                if (monthDates.get(position).contentEquals(Integer.toString(mDay)))
                    tv.setTextColor(Color.BLUE);

            } else
                tv.setTextColor(textClr);
            return tv;
        }
    }
}
