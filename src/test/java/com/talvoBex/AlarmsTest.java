/*
 * Drives the alarm features under Robolectric. Alarms stored through Data show up in AlarmLists
 * and can be deleted there. A boot broadcast arms them with the shadow AlarmManager.
 * OnAlarmReceiver and AlarmService post reminders, AlarmDialog dismisses one, and AlarmPick
 * returns its results. Each test stores its own rows, launches a screen with launch, taps through
 * the AppTestBase helpers and then checks the shadows of the alarm and notification services.
 */
package com.talvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends AppTestBase {
	/**
	 * 86,400,000 ms is 24 hours. JUnit builds a new test object for each test, so every test gets
	 * a fresh time that still lies a day in the future.
	 */
	private final long inOneDay = System.currentTimeMillis() + 86400000L;

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Opens and closes its own Data connection before any screen starts, and returns the new row
	 * id. The trigger time goes in as a millisecond string in both time arguments.
	 */
	private long storeAlarm(String title, String taskId, long at) {
		Data data = new Data(app).open();
		long id = data.createAlarm(title, "/lists/home.tsk", taskId, "0", String.valueOf(at), String.valueOf(at));
		data.close();
		return id;
	}

	/** Read beside the app's own connection, which the screen keeps open. */
	private int storedAlarms() {
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				app.getDatabasePath("files.db").getPath(), null, 0);
		// Counts the rows of the alarms table, so a deletion is checked in storage and not only in
		// the list on screen.
		int count = (int) android.database.DatabaseUtils.queryNumEntries(db, "alarms");
		db.close();
		return count;
	}

	private AlarmLists alarmList() {
		return launch(AlarmLists.class, new Intent()).get();
	}

	/**
	 * Builds a fresh row view for that position and ticks its chkdel box. The deletion asserts
	 * that follow show that this is enough for the screen to count the row as selected.
	 */
	private static void tick(AlarmLists screen, int position) {
		ListView list = screen.getListView();
		((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.chkdel)).setChecked(true);
	}

	@Test
	public void a1_alarmListShowsAndDeletesTheTickedAlarms() {
		storeAlarm("Water plants", "t1", inOneDay);
		storeAlarm("Call plumber", "t2", inOneDay);
		storeAlarm("Pay rent", "t3", inOneDay);
		ActivityController<AlarmLists> controller = launch(AlarmLists.class, new Intent());
		AlarmLists screen = controller.get();
		ListView list = screen.getListView();
		// Three stored alarms give exactly three rows.
		assertEquals(3, list.getCount());
		TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.atitle);
		assertEquals("Water plants", title.getText().toString());
		TextView when = list.getAdapter().getView(0, null, list).findViewById(R.id.aDate);
		// Checks only for the run of three spaces in the date text, not for the formatted time
		// itself, so the assertion does not depend on the locale's date format.
		assertTrue(when.getText().toString().contains("   "));

		screen.findViewById(R.id.btnDel).performClick();
		// With no box ticked, pressing delete must not open any dialog.
		assertNull(latestAlert()); // nothing ticked, nothing asked
		tick(screen, 0);
		tick(screen, 2);
		screen.findViewById(R.id.btnDel).performClick();
		// Ticking rows 0 and 2 makes the confirmation name the count, and pressing its positive
		// button removes both rows, leaving one alarm stored and one row listed.
		assertEquals("2 alarms selected.", alertMessage().toString());
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, storedAlarms());
		assertEquals(1, screen.getListView().getCount());
		// Leaving the screen and coming back keeps the rows.
		controller.pause().stop().restart().start().resume();
		assertEquals(1, screen.getListView().getCount());

		// Delete from the long-press menu removes the last row at once: the count drops to zero
		// without any dialog being pressed.
		longPress(screen, 0, "Delete");
		assertEquals(0, storedAlarms());
	}

	@Test
	public void a1_settingsAndHelpFromTheOverflow() {
		AlarmLists screen = alarmList();
		// Settings starts the Preferences screen, and Help shows the helpfile string as an alert.
		popup(screen, R.id.btnOverflow, "Settings");
		assertEquals(Preferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		popup(screen, R.id.btnOverflow, "Help");
		assertEquals(screen.getString(R.string.helpfile), alertMessage().toString());
	}

	@Test
	public void a6_a1_bootArmsEveryStoredAlarmAndDeletingOneCancelsIt() {
		// Task ids that give the same number must still arm separate alarms.
		storeAlarm("Water plants", "task-one", inOneDay);
		storeAlarm("Call plumber", "task-two", inOneDay + 60000L);
		// A trigger time of 5 ms lies long in the past. With it stored beside three alarms a day
		// ahead, the boot still leaves exactly four scheduled alarms, one of them the daily repeat
		// found below.
		storeAlarm("Never set", "task-three", 5);
		storeAlarm("Feed cat", "task-four", inOneDay + 120000L);
		// The broadcast is only delivered when the main looper runs, which is why idle follows.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
		assertEquals(4, armed.size());
		ShadowAlarmManager.ScheduledAlarm daily = null;
		// The daily repeat is told apart from the task alarms by its 24-hour interval.
		for (ShadowAlarmManager.ScheduledAlarm alarm : armed)
			if (alarm.interval == 86400000L)
				daily = alarm;
		assertNotNull(daily);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(daily.triggerAtTime);
		// The daily repeat is expected to fire at hour 0 with the seconds field at 5.
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, next.get(Calendar.SECOND));
		// Handling the boot also starts WidgetService.
		assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		AlarmLists screen = alarmList();
		tick(screen, 0);
		tick(screen, 1);
		screen.findViewById(R.id.btnDel).performClick();
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		// Deleting two ticked rows cancels their two armed alarms, leaving two of the four
		// scheduled.
		assertEquals(2, alarms().getScheduledAlarms().size());
		longPress(screen, 1, "Delete");
		assertEquals(1, alarms().getScheduledAlarms().size());
		// After the long-press delete only the daily repeat stays armed.
		assertEquals(86400000L, alarms().getScheduledAlarms().get(0).interval);
	}

	@Test
	public void a2_alarmBroadcastPostsAReminderThatOpensItsList() {
		// Alarm id 7 with cancel "false". The second broadcast, id 8, has no cancel extra at all,
		// and both are expected to post a reminder.
		Intent alarm = new Intent(app, OnAlarmReceiver.class).putExtra("msg", "Water plants")
				.putExtra("dbList", "/lists/garden.tsk").putExtra("alarmId", 7L).putExtra("cancel", "false");
		app.sendBroadcast(alarm);
		idle();
		app.sendBroadcast(new Intent(app, OnAlarmReceiver.class).putExtra("msg", "Sweep").putExtra("dbList", "/lists/house.tsk")
				.putExtra("alarmId", 8L));
		idle();
		// The reminder's notification id is 1958 plus the alarm id: 1958 + 7 = 1965.
		Notification shown = notifications().getNotification(1958 + 7);
		assertNotNull(shown);
		assertEquals("TaskCoach Reminder", shadowOf(shown).getContentTitle().toString());
		assertEquals("Water plants", shadowOf(shown).getContentText().toString());
		// Tapping the reminder opens hgTaskList with the "dbList" extra passed on as "list".
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(hgTaskList.class.getName(), opens.getComponent().getClassName());
		assertEquals("/lists/garden.tsk", opens.getStringExtra("list"));

		// A broadcast without any extras adds no reminder, so the count stays at the two posted
		// for ids 7 and 8.
		app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
		idle();
		assertEquals(2, notifications().size());
	}

	@Test
	public void a3_alarmServiceShowsAToastAndAReminder() {
		Intent start = new Intent(app, AlarmService.class).putExtra("message", "Pay rent").putExtra("dbName", "/lists/home.tsk");
		// The service shows the message both as a toast and as a reminder under the fixed id 1234,
		// whose tap opens the list named by "dbName".
		Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
		assertEquals("Pay rent", ShadowToast.getTextOfLatestToast());
		Notification shown = notifications().getNotification(1234);
		assertEquals("Pay rent", shadowOf(shown).getContentText().toString());
		assertEquals("/lists/home.tsk", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("list"));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Neither a start without extras nor a sticky restart with a null intent posts a reminder,
		// so the count stays at zero after cancelAll.
		Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class)).create().startCommand(0, 2);
		Robolectric.buildService(AlarmService.class).create().get().onStartCommand(null, 0, 3); // a sticky restart
		assertEquals(0, notifications().size());
	}

	@Test
	public void a4_alarmDialogShowsTheReminderAndDismissCancelsIt() {
		// Alarm id 3 posts its reminder as 1958 + 3 = 1961, the id the dialog is given below.
		Intent alarm = new Intent(app, OnAlarmReceiver.class).putExtra("msg", "Water plants").putExtra("alarmId", 3L);
		app.sendBroadcast(alarm);
		idle();
		// The dialog is launched by hand with the same message and id, since the test does not
		// follow the reminder's intent.
		AlarmDialog dialog = launch(AlarmDialog.class, new Intent().putExtra("msg", "Water plants").putExtra("notificationID", 1961)).get();
		assertEquals("Water plants", ((TextView) dialog.findViewById(R.id.tvText)).getText().toString());
		// Dismiss cancels notification 1961 and finishes the dialog.
		dialog.findViewById(R.id.w_dismiss_btn).performClick();
		assertNull(notifications().getNotification(1961));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void a5_alarmPickDateButtonAndItsResults() {
		ActivityController<AlarmPick> controller = launch(AlarmPick.class, new Intent());
		AlarmPick pick = controller.get();
		pick.findViewById(R.id.btnDate).performClick();
		// With ItemEdit.datePicker false, the date button starts the CalendarPick screen.
		assertEquals(CalendarPick.class.getName(), shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
		// This is a static flag, so it is reset right after the click; left on, it would carry
		// over to other tests in the same process.
		ItemEdit.datePicker = true;
		pick.findViewById(R.id.btnDate).performClick();
		ItemEdit.datePicker = false;
		android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Calendar months count from zero, so 2 is March. The button then shows that date in the
		// device's short date format.
		date.updateDate(2027, 2, 4);
		pressButton(date, DialogInterface.BUTTON_POSITIVE);
		assertEquals(android.text.format.DateFormat.getDateFormat(pick).format(new java.util.GregorianCalendar(2027, 2, 4).getTime()),
				((TextView) pick.findViewById(R.id.btnDate)).getText().toString());
		// A long click clears the chosen date and puts the plain date label back.
		pick.findViewById(R.id.btnDate).performLongClick();
		assertEquals(pick.getString(R.string.date), ((TextView) pick.findViewById(R.id.btnDate)).getText().toString());
		pick.findViewById(R.id.discard).performClick();
		// Discard ends with RESULT_CANCELED, while both confirm and the back key end with
		// RESULT_OK.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());

		pick = launch(AlarmPick.class, new Intent()).get();
		pick.findViewById(R.id.confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		pick = launch(AlarmPick.class, new Intent()).get();
		pick.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
	}
}
