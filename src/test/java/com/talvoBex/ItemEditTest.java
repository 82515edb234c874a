/*
 * Drives the task editor through Robolectric against a small list file and then reads that file
 * back to check what the editor wrote. Before each test the list screen is opened on the file. A
 * test then opens ItemEdit for one task, by id and list position, or as a new task. It changes
 * fields through views, pickers and dialogs and ends with saved(), which closes the editor, pauses
 * the list and returns the file text. Date buttons answer through CalendarPick results and time
 * buttons through TimePickerDialog. Recurrence goes through RecurPick and the static
 * ItemEdit.recur, and alarms through the Data store and AlarmManager.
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
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ItemEditTest extends AppTestBase {
	/**
	 * The list file written before each test; saved() reads it back, and the alarm tests use its
	 * absolute path to look up the stored alarm row.
	 */
	private File file;
	/**
	 * Controller of the list screen opened on that file; it stays open while the editor runs and
	 * is torn down after each test.
	 */
	private ActivityController<hgTaskList> list;
	/**
	 * Controller and activity of the editor under test; edit() sets both, and saved() destroys the
	 * editor through this controller.
	 */
	private ActivityController<ItemEdit> controller;
	private ItemEdit editor;

	@Before
	public void openTheList() throws Exception {
		// Tasks a, r and k sit at positions 0, 1 and 2, the numbers edit() is given. Task r recurs
		// every two days by its dates, and k recurs weekly on completion. Category p (carpool)
		// holds k and c (car) holds nothing, so a category match by name prefix would show in the
		// carpool test.
		file = writeList("home.tsk",
				"<task id=\"a\" subject=\"Alpha\" priority=\"3\" percentageComplete=\"0\" duedate=\"2026-04-01 09:15:00\">"
				+ "<description>old notes</description></task>"
				+ "<task id=\"r\" subject=\"Water\" percentageComplete=\"0\" plannedstartdate=\"2026-05-01 08:00:00\" duedate=\"2026-05-02 08:00:00\">"
				+ "<recurrence unit=\"daily\" amount=\"2\" recurBasedOnCompletion=\"False\"/><description>twice</description></task>"
				+ "<task id=\"k\" subject=\"Copy me\" percentageComplete=\"0\" duedate=\"2026-05-02 08:00:00\">"
				+ "<recurrence unit=\"weekly\" recurBasedOnCompletion=\"True\"/></task>"
				+ "<category id=\"h\" subject=\"home\"/><category id=\"w\" subject=\"work\" categorizables=\"a\"/>"
				+ "<category id=\"c\" subject=\"car\"/><category id=\"p\" subject=\"carpool\" categorizables=\"k\"/>");
		// ItemEdit is launched in these tests only after this list screen has been opened on the
		// file named by the list extra.
		list = launch(hgTaskList.class, new Intent().putExtra("list", file.getPath()).putExtra("edit", "edit"));
	}

	@After
	public void closeTheList() {
		// The list is torn down even when a test leaves the editor only paused, as the alarm tests
		// do.
		list.pause().stop().destroy();
	}

	private ItemEdit edit(String id, int position) {
		// An edit intent names the task both by id and by its position in the list, and both must
		// agree with the file.
		controller = launch(ItemEdit.class, new Intent().putExtra("type", "edit").putExtra("id", id).putExtra("position", position));
		editor = controller.get();
		return editor;
	}

	private void setText(int id, String text) {
		((TextView) editor.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	/** Taps a date button and picks the day in CalendarPick. */
	private void pickDate(int button, int year, int month, int day) {
		editor.findViewById(button).performClick();
		// The date button starts CalendarPick for a result instead of showing a dialog, and the
		// reply is fed back with the Date, Month and Year extras CalendarPick returns. Month is
		// zero-based as in Calendar: 2026, 5, 20 is saved as 2026-06-20.
		Intent pick = shadowOf(editor).getNextStartedActivity();
		assertEquals(CalendarPick.class.getName(), pick.getComponent().getClassName());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("Date", day).putExtra("Month", month).putExtra("Year", year));
	}

	private void pickTime(int button, int hour, int minute) {
		editor.findViewById(button).performClick();
		// Setting the time on the latest TimePickerDialog and pressing its positive button is what
		// the editor receives as a chosen time.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		pressButton(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private String saved() throws Exception {
		// The editor is closed before the list is paused, and the file is read only after both, so
		// every change has reached the list before the text is taken.
		controller.pause().stop().destroy();
		list.pause();
		return read(file);
	}

	@Test
	public void e1_editedFieldsAreWrittenIntoTheTask() throws Exception {
		edit("a", 0);
		assertEquals("Alpha", text(R.id.ititle));
		assertEquals("old notes", text(R.id.body));
		setText(R.id.ititle, "Alpha edited");
		setText(R.id.body, "new notes");
		setText(R.id.etPrio, "8");
		((SeekBar) editor.findViewById(R.id.seekbar)).setProgress(60);
		assertEquals("Percent Done: 60%", text(R.id.percDone));
		pickDate(R.id.dueDatebtn, 2026, 5, 20);
		pickTime(R.id.dueTimebtn, 14, 30);
		pickDate(R.id.startDatebtn, 2026, 5, 10);
		pickTime(R.id.startTimebtn, 8, 5);
		// The actual start gets only a date here, so the expected actualstartdate is matched only
		// up to the day.
		pickDate(R.id.startActualbtn, 2026, 5, 11);

		// The dialog opens with work already ticked, because category w lists task a.
		editor.findViewById(R.id.catbtn).performClick();
		AlertDialog categories = latestAlert();
		// Position 2 is home when the four categories are listed by name: car, carpool, home,
		// work.
		categories.getListView().performItemClick(null, 2, 2); // tick home; work stays ticked
		pressButton(categories, DialogInterface.BUTTON_POSITIVE);
		assertEquals("home, work", text(R.id.catbtn));
		editor.findViewById(R.id.catbtn).performClick();
		// The neutral button leads to a second dialog for a new category name; confirming it adds
		// errands after the ticked names on the button.
		pressButton(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
		type(latestAlert(), "errands");
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("home, work, errands", text(R.id.catbtn));

		// Confirm finishes the editor, and the file is checked only after saved() has closed both
		// screens.
		editor.findViewById(R.id.confirm).performClick();
		assertTrue(editor.isFinishing());
		String xml = saved();
		String task = tag(xml, "a");
		assertTrue(task, task.contains("subject=\"Alpha edited\"") && task.contains("priority=\"8\"")
				&& task.contains("percentageComplete=\"60\"") && task.contains("duedate=\"2026-06-20 14:30:")
				&& task.contains("plannedstartdate=\"2026-06-10 08:05:") && task.contains("actualstartdate=\"2026-06-11 "));
		assertTrue(xml.contains("<description>new notes</description>"));
		// The expected value keeps the leading space that the list's categorizables attribute
		// carries before each id.
		assertTrue(tag(xml, "h").contains("categorizables=\" a\""));
		// The new category is written with a as its only member; the (?s) flag lets .* run across
		// the file's line breaks.
		assertTrue(xml, xml.matches("(?s).*<category categorizables=\" a\"[^>]*subject=\"errands\".*"));
	}

	@Test
	public void e1_backSavesANewTaskOnce() throws Exception {
		// A newParent intent carries no id or position, so the editor starts empty.
		controller = launch(ItemEdit.class, new Intent().putExtra("type", "newParent"));
		editor = controller.get();
		setText(R.id.ititle, "Fresh");
		// A pause and resume in the middle of editing must not write a task titled Fresh, which
		// the second assertion below checks.
		controller.pause().resume();
		setText(R.id.ititle, "Fresh task");
		editor.findViewById(R.id.installed).performClick();
		// Back without confirm still saves, and it saves the title typed last.
		editor.onBackPressed();
		String xml = saved();
		assertTrue(xml.contains("subject=\"Fresh task\""));
		assertFalse(xml.contains("subject=\"Fresh\""));
		// Ticking done on the new task leaves the first task of the list open.
		assertFalse(tag(xml, "a"), tag(xml, "a").contains("completiondate"));
	}

	@Test
	public void e1_untickingDoneAndEmptyingTheNotesAreSaved() throws Exception {
		edit("a", 0);
		// The two clicks tick done and untick it again, so the task must end as it began, at 0
		// percent and without a completion date.
		editor.findViewById(R.id.installed).performClick();
		editor.findViewById(R.id.installed).performClick();
		// An emptied notes field must remove the old notes from the file, not leave them in place.
		setText(R.id.body, "");
		editor.findViewById(R.id.confirm).performClick();
		String xml = saved();
		String task = tag(xml, "a");
		assertTrue(task, task.contains("percentageComplete=\"0\"") && !task.contains("completiondate"));
		assertFalse(xml.contains("old notes"));
	}

	@Test
	public void e1_categoriesAreMatchedByTheirWholeName() throws Exception {
		// Task k is at position 2 and belongs only to carpool, so the button starts with that one
		// name.
		edit("k", 2);
		assertEquals("carpool", text(R.id.catbtn));
		editor.findViewById(R.id.catbtn).performClick();
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE); // the ticks as the dialog found them
		assertEquals("carpool", text(R.id.catbtn));
		editor.findViewById(R.id.confirm).performClick();
		// Car's name is a prefix of carpool's, and after the ticks are confirmed unchanged,
		// category c must still have no members.
		assertFalse(tag(saved(), "c").contains("categorizables"));
	}

	@Test
	public void e2_savingWithoutATitleAsksFirst() throws Exception {
		edit("a", 0);
		setText(R.id.ititle, "");
		// With an empty title, confirm asks first. The negative button keeps the editor open, and
		// the positive one saves the empty subject.
		editor.findViewById(R.id.confirm).performClick();
		assertEquals("Are you sure you want to save the task without a title?", alertMessage().toString());
		pressButton(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());
		editor.findViewById(R.id.confirm).performClick();
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertTrue(tag(saved(), "a").contains("subject=\"\""));
	}

	@Test
	public void e3_discardRestoresTheLoadedValues() throws Exception {
		edit("a", 0);
		setText(R.id.ititle, "Changed");
		setText(R.id.etPrio, "1");
		// Discard puts back the values loaded for task a, and the file still holds the old subject
		// and priority afterwards.
		editor.findViewById(R.id.discard).performClick();
		assertEquals("Alpha", text(R.id.ititle));
		assertEquals("3", text(R.id.etPrio));
		String task = tag(saved(), "a");
		assertTrue(task, task.contains("subject=\"Alpha\"") && task.contains("priority=\"3\""));
	}

	@Test
	public void e4_builtInDateDialogAndLongPressClear() throws Exception {
		// datePicker is static, so setting it before the launch makes this editor open a
		// DatePickerDialog instead of CalendarPick. It is reset before saved() so that later tests
		// get CalendarPick again.
		ItemEdit.datePicker = true;
		edit("a", 0);
		editor.findViewById(R.id.startDatebtn).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based: 2027, 0, 31 is saved as 2027-01-31.
		dialog.updateDate(2027, 0, 31);
		pressButton(dialog, DialogInterface.BUTTON_POSITIVE);
		// A long press clears the due date: the button shows the plain date label again and no
		// duedate attribute is written.
		editor.findViewById(R.id.dueDatebtn).performLongClick();
		assertEquals(editor.getString(R.string.date), text(R.id.dueDatebtn));
		ItemEdit.datePicker = false;
		String task = tag(saved(), "a");
		assertTrue(task, task.contains("plannedstartdate=\"2027-01-31 ") && !task.contains("duedate"));
	}

	@Test
	public void e4_aCancelledPickerKeepsTheEditAndADateKeepsItsTime() throws Exception {
		edit("a", 0);
		setText(R.id.ititle, "Alpha edited");
		editor.findViewById(R.id.dueDatebtn).performClick();
		// A cancelled CalendarPick replies with no intent, and the typed title must survive that
		// null result.
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		editor.findViewById(R.id.recur).performClick();
		// The recurrence picker is cancelled the same way, also with no intent.
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// Only the day changes, so the due time keeps the 09:15 loaded from the file.
		pickDate(R.id.dueDatebtn, 2026, 5, 20);
		editor.findViewById(R.id.confirm).performClick();
		String task = tag(saved(), "a");
		assertTrue(task, task.contains("subject=\"Alpha edited\"") && task.contains("duedate=\"2026-06-20 09:15:"));
	}

	@Test
	public void e5_recurrenceIsPickedAndSaved() throws Exception {
		edit("a", 0);
		editor.findViewById(R.id.recur).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity();
		// The editor passes the task id so that RecurPick can load that task's recurrence.
		assertEquals("a", pick.getStringExtra("id"));
		// RecurPick is launched with the same intent the editor started. In its spinner, position
		// 2 is weekly, as the button text shows afterwards.
		ActivityController<RecurPick> recur = launch(RecurPick.class, pick);
		((android.widget.Spinner) recur.get().findViewById(R.id.recRegularity)).setSelection(2);
		((TextView) recur.get().findViewById(R.id.etAmt)).setText("3");
		recur.get().findViewById(R.id.confirm).performClick();
		recur.pause().stop().destroy();
		// The result carries no data, so the choice reaches the editor through the static
		// ItemEdit.recur that RecurPick fills.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("weekly", text(R.id.recur));
		// Whitespace before tags is removed so that the regex can require the recurrence element
		// right after task a's start tag, with its attributes in alphabetical order.
		String recurrence = saved().replaceAll("\\s+<", "<");
		assertTrue(recurrence, recurrence.matches("(?s).*id=\"a\"[^>]*><recurrence amount=\"3\" recurBasedOnCompletion=\"False\" sameWeekday=\"False\" unit=\"weekly\"/>.*"));
	}

	@Test
	public void e5_onceRemovesTheSavedRecurrence() throws Exception {
		edit("r", 1);
		assertEquals("daily", text(R.id.recur));
		editor.findViewById(R.id.recur).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity();
		// Spinner position 0 is Once.
		ActivityController<RecurPick> recur = launch(RecurPick.class, pick);
		((android.widget.Spinner) recur.get().findViewById(R.id.recRegularity)).setSelection(0);
		recur.get().findViewById(R.id.confirm).performClick();
		recur.pause().stop().destroy();
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("Once", text(R.id.recur));
		String xml = saved();
		// Once removes the daily recurrence but keeps the rest of task r, such as its notes.
		assertFalse(xml, xml.contains("<recurrence unit=\"daily\""));
		assertTrue(xml.contains("<description>twice</description>"));
	}

	@Test
	public void e5_tickingDoneReusesARecurringTaskWithMovedDates() throws Exception {
		edit("r", 1);
		// Task r recurs by its dates, so ticking done clears the box again and the same task is
		// moved on instead of being left done.
		editor.findViewById(R.id.installed).performClick();
		assertFalse(((CheckBox) editor.findViewById(R.id.installed)).isChecked());
		// Month 4 is May, so the picked actual start is 2026-05-03.
		pickDate(R.id.startActualbtn, 2026, 4, 3);
		// With an amount of two days, the planned start moves from 05-01 08:00 to 05-03 and the
		// due date from 05-02 to 05-04; count becomes 1 and percent done returns to 0.
		String task = tag(saved(), "r");
		assertTrue(task, task.contains("plannedstartdate=\"2026-05-03 08:00:00\"") && task.contains("duedate=\"2026-05-04 08:00:00\"")
				&& task.contains("count=\"1\"") && task.contains("percentageComplete=\"0\"") && task.contains("actualstartdate=\"2026-05-03 "));
	}

	@Test
	public void e5_tickingDoneCopiesATaskRecurringOnCompletion() throws Exception {
		edit("k", 2);
		// Task k recurs on completion, so ticking done keeps the original at 100 percent and adds
		// a copy with the same subject.
		editor.findViewById(R.id.installed).performClick();
		String xml = saved();
		// Splitting with limit -1 keeps trailing pieces, so the piece count minus one equals the
		// number of matches; two means the original plus one copy.
		assertEquals(2, xml.split("subject=\"Copy me\"", -1).length - 1);
		assertTrue(tag(xml, "k").contains("percentageComplete=\"100\""));
	}

	@Test
	public void e6_alarmIsStoredAndSetThenRemovedWhenUnticked() throws Exception {
		// Two days ahead keeps the alarm in the future at whatever time of day the test runs.
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DATE, 2);
		edit("a", 0);
		// Ticking the alarm box makes the alarm date and time buttons visible.
		editor.findViewById(R.id.alarmChk).performClick();
		assertEquals(android.view.View.VISIBLE, editor.findViewById(R.id.alarmDtBtn).getVisibility());
		pickDate(R.id.alarmDtBtn, when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		pickTime(R.id.alarmTimeBtn, 7, 45);
		// Pausing the editor is what stores the alarm row and schedules it, keyed by the list's
		// absolute path and the task id.
		controller.pause();

		Data data = new Data(app).open();
		Cursor alarm = data.fetchAlarm(file.getAbsolutePath(), "a");
		assertEquals(1, alarm.getCount());
		alarm.moveToFirst();
		long at = alarm.getLong(alarm.getColumnIndexOrThrow("nextDate"));
		alarm.close();
		data.close();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
		// The scheduled trigger time must equal the stored nextDate, and that instant must fall at
		// the picked 07:45.
		assertEquals(at, alarms.getNextScheduledAlarm().triggerAtTime);
		when.setTimeInMillis(at);
		assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, when.get(Calendar.MINUTE));

		controller.resume();
		// After resuming, unticking the box removes both the stored row and the scheduled alarm.
		editor.findViewById(R.id.alarmChk).performClick();
		data = new Data(app).open();
		assertEquals(0, data.fetchAllAlarms().getCount());
		data.close();
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void e6_anAlarmLessThanAMinuteAheadIsNotSet() throws Exception {
		Calendar soon = Calendar.getInstance(); // this minute: less than a minute ahead
		edit("a", 0);
		editor.findViewById(R.id.alarmChk).performClick();
		pickDate(R.id.alarmDtBtn, soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH));
		// Picking the current hour and minute puts the alarm less than a minute ahead, and a count
		// of zero shows it is not stored.
		pickTime(R.id.alarmTimeBtn, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
		controller.pause();
		Data data = new Data(app).open();
		assertEquals(0, data.fetchAllAlarms().getCount());
		data.close();
	}
}
