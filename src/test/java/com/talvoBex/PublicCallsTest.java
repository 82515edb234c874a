/*
 * Calls the Data store and the OLE date classes directly, without any screen. The alarm test
 * creates, updates, reads and deletes alarm rows in files.db, then renames a row of its files
 * table. The date tests pin OleDate's day numbers to calendar dates and check that OleDate2 turns
 * them back.
 */
package com.talvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest extends AppTestBase {

	@Test
	public void d1_alarmAndFileRowsInFilesDb() {
		Data data = new Data(app).open();
		// Row ids grow with each insert, and a null title makes createAlarm return -1 and add no
		// row, so the count stays 2.
		long first = data.createAlarm("Water", "/l/home.tsk", "t1", "0", "100", "100");
		long second = data.createAlarm("Call", "/l/home.tsk", "t2", "daily", "200", "200");
		assertTrue(first > 0 && second > first);
		assertEquals(-1, data.createAlarm(null, "/l/home.tsk", "t3", "0", "1", "1"));
		assertEquals(2, data.fetchAllAlarms().getCount());

		// updateAlarm can move an alarm to another list path, after which it is found by the new
		// path and task id.
		assertTrue(data.updateAlarm(second, "Call Bob", "/l/work.tsk", "t2", "weekly", "300", "300"));
		Cursor row = data.fetchAlarm("/l/work.tsk", "t2");
		row.moveToFirst();
		assertEquals("Call Bob", row.getString(row.getColumnIndexOrThrow("title")));
		// updateAlarmDate writes the one value into both nextDate and nextTime.
		assertTrue(data.updateAlarmDate(second, "400"));
		row = data.fetchAlarm(second);
		row.moveToFirst();
		assertEquals(400, row.getLong(row.getColumnIndexOrThrow("nextDate")));
		assertEquals(400, row.getLong(row.getColumnIndexOrThrow("nextTime")));

		assertTrue(data.deleteAlarm(first));
		// Deleting the same row a second time returns false.
		assertTrue(!data.deleteAlarm(first));
		assertEquals(0, data.fetchAlarm("/l/home.tsk", "t1").getCount());
		data.close();

		// The files row is inserted straight into files.db while Data is closed, then renamed
		// through Data's updateFile.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("files.db").getPath(), null, 0);
		ContentValues file = new ContentValues();
		file.put("name", "/l/home.tsk");
		long fileId = db.insert("files", null, file);
		db.close();
		data = new Data(app).open();
		assertTrue(data.updateFile(fileId, "/l/house.tsk", null, "Title", null, null));
		assertEquals(1, data.fetchFile("/l/house.tsk").getCount());
		assertEquals(0, data.fetchFile("/l/home.tsk").getCount());
		data.close();
	}

	private static Date at(int year, int month, int day, int hour, int minute) {
		// Months are passed 1-based and shifted to GregorianCalendar's 0-based months.
		return new GregorianCalendar(year, month - 1, day, hour, minute).getTime();
	}

	@Test
	public void o1_dateAsOleDayNumber() {
		// Day 0 is 1899-12-30, so 1900-01-01 is day 2 and 1900-02-28 is 2 + 31 + 27 = 60. The
		// fraction is the time of day, so 18:00 adds .75. Before day 0 the fraction still counts
		// forward within the day: -1.25 is day -1 plus six hours.
		assertEquals(0.0, new OleDate(at(1899, 12, 30, 0, 0)).toDouble(), 1e-9);
		assertEquals(2.0, new OleDate(at(1900, 1, 1, 0, 0)).toDouble(), 1e-9);
		assertEquals(60.0, new OleDate(at(1900, 2, 28, 0, 0)).toDouble(), 1e-9);
		assertEquals(36526.5, new OleDate(at(2000, 1, 1, 12, 0)).toDouble(), 1e-9);
		assertEquals(45351.0, new OleDate(at(2024, 2, 29, 0, 0)).toDouble(), 1e-9);
		assertEquals(45352.75, new OleDate(at(2024, 3, 1, 18, 0)).toDouble(), 1e-9);
		assertEquals(-1.25, new OleDate(at(1899, 12, 29, 6, 0)).toDouble(), 1e-9);
	}

	/** Compares two dates to the second. */
	private static void assertSameSecond(Date expected, Date actual) {
		assertEquals(expected.toString(), actual.toString());
		// floorDiv rounds down for dates before 1970 as well, whose millisecond values are
		// negative.
		assertEquals(Math.floorDiv(expected.getTime(), 1000), Math.floorDiv(actual.getTime(), 1000));
	}

	@Test
	public void o2_dateFromOleDayNumber() {
		assertSameSecond(at(1899, 12, 30, 0, 0), new OleDate2(0.0));
		assertSameSecond(at(1900, 1, 1, 0, 0), new OleDate2(2.0));
		assertSameSecond(at(2000, 1, 1, 12, 0), new OleDate2(36526.5));
		assertSameSecond(at(2024, 2, 29, 0, 0), new OleDate2(45351.0));
		assertSameSecond(at(2024, 3, 1, 18, 0), new OleDate2(45352.75));
		// 0.999305 of a day is 86339.95 seconds, so OleDate2 must round rather than truncate to
		// reach 23:59:00.
		assertSameSecond(at(2023, 12, 31, 23, 59), new OleDate2(45291.999305));
		assertSameSecond(at(1899, 12, 29, 6, 0), new OleDate2(-1.25));
		Date back = at(2031, 7, 15, 9, 30);
		// A round trip through both classes must land on the same second.
		assertSameSecond(back, new OleDate2(new OleDate(back).toDouble()));
	}
}
