/*
 * Checks the picker and settings screens on their own. CalendarPick is tested for its month grid
 * and the extras it returns. RecurPick reads a task's recurrence and hands its choice back through
 * the static ItemEdit.recur, and FileBrowser walks folders and stores the one chosen in dir_key.
 * Preferences must write values that other screens read. Activities are launched directly, their
 * results are read from the shadow activity, and dialogs are found as ShadowDialog's latest
 * dialog.
 */
package com.talvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickersTest extends AppTestBase {

	/** The position of the item with that text in a grid or list. */
	private static int indexOf(android.widget.AdapterView<?> view, String item) {
		// Compares each adapter item with equals in order and returns the first match. A missing
		// item fails the test with an AssertionError instead of returning -1.
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			if (item.equals(view.getAdapter().getItem(i)))
				return i;
		throw new AssertionError("no item " + item);
	}

	@Test
	public void c1_calendarPickReturnsTheTappedDayAcrossMonthsAndYears() {
		CalendarPick pick = launch(CalendarPick.class, new Intent()).get();
		// The Calendar follows the shown month and stays on day 1, so DAY_OF_WEEK below is the
		// weekday each month starts on.
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		// Fourteen steps forward always cross into a later year, and the step back checks the
		// previous-month button.
		for (int i = 0; i < 14; i++) {
			pick.findViewById(R.id.btnNextMonth).performClick();
			month.add(Calendar.MONTH, 1);
		}
		pick.findViewById(R.id.btnPrevMonth).performClick();
		month.add(Calendar.MONTH, -1);
		while (month.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) { // a month with blanks before day 1
			// Skipping months that start on Monday makes grid position 0 a blank, and the later
			// click on position 0 relies on that.
			pick.findViewById(R.id.btnNextMonth).performClick();
			month.add(Calendar.MONTH, 1);
		}
		TextView title = pick.findViewById(R.id.btnMonth);
		// The title is the English month name, a comma, a space and the year.
		assertEquals(new java.text.DateFormatSymbols(java.util.Locale.ENGLISH).getMonths()[month.get(Calendar.MONTH)] + ", "
				+ month.get(Calendar.YEAR), title.getText().toString());
		GridView grid = pick.findViewById(R.id.grid);
		// Monday first: the blanks before day 1 are its weekday counted from Monday.
		assertEquals((month.get(Calendar.DAY_OF_WEEK) + 5) % 7, indexOf(grid, "1"));
		// Worked example: a month starting on Wednesday (DAY_OF_WEEK 4) has (4 + 5) % 7 = 2
		// blanks, Sunday (1) gives 6 and Monday (2) gives 0. After day 1 the grid holds exactly
		// the month's days, with no trailing blanks.
		assertEquals(month.getActualMaximum(Calendar.DAY_OF_MONTH), grid.getAdapter().getCount() - indexOf(grid, "1"));

		// Tapping day 15 and then a blank must leave 15 chosen, so blanks are ignored.
		grid.performItemClick(null, indexOf(grid, "15"), 0);
		grid.performItemClick(null, 0, 0); // a blank
		pick.findViewById(R.id.btnOK).performClick();
		// The result carries Date, Month and Year as ints, with the month zero-based as in
		// Calendar.
		Intent result = shadowOf(pick).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals(15, result.getIntExtra("Date", 0));
		assertEquals(month.get(Calendar.MONTH), result.getIntExtra("Month", -1));
		assertEquals(month.get(Calendar.YEAR), result.getIntExtra("Year", 0));
	}

	@Test
	public void c1_aDayPastTheEndOfTheShownMonthBecomesItsLastDay() {
		CalendarPick pick = launch(CalendarPick.class, new Intent()).get();
		Calendar month = Calendar.getInstance();
		// Moves forward to a January, so day 31 exists and the next month is February.
		while (month.get(Calendar.MONTH) != Calendar.JANUARY) {
			pick.findViewById(R.id.btnNextMonth).performClick();
			month.add(Calendar.MONTH, 1);
		}
		GridView grid = pick.findViewById(R.id.grid);
		grid.performItemClick(null, indexOf(grid, "31"), 0);
		// Switching to February keeps the chosen day but clamps it: 31 becomes 28, or 29 in a leap
		// year, and tvDate shows it in the device's short date format.
		pick.findViewById(R.id.btnNextMonth).performClick();
		// Rebuilt from day 1 of February of that year, so getActualMaximum gives that February's
		// length.
		month.set(month.get(Calendar.YEAR), Calendar.FEBRUARY, 1);
		int last = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		month.set(Calendar.DAY_OF_MONTH, last);
		assertEquals(android.text.format.DateFormat.getDateFormat(pick).format(month.getTime()),
				((TextView) pick.findViewById(R.id.tvDate)).getText().toString());
		pick.findViewById(R.id.btnOK).performClick();
		assertEquals(last, shadowOf(pick).getResultIntent().getIntExtra("Date", 0));
		assertEquals(Calendar.FEBRUARY, shadowOf(pick).getResultIntent().getIntExtra("Month", -1));
	}

	@Test
	public void c1_noneCancels() {
		CalendarPick pick = launch(CalendarPick.class, new Intent()).get();
		pick.findViewById(R.id.btnNone).performClick();
		// None replies with RESULT_CANCELED and no intent, the same reply ItemEditTest feeds the
		// editor for a cancelled pick.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
		assertNull(shadowOf(pick).getResultIntent());
	}

	private ActivityController<RecurPick> recurPick(String recurrence) throws Exception {
		// The list screen is opened on the one-task file before RecurPick, so that task r is
		// loaded when RecurPick opens with that id.
		File file = writeList("r.tsk", "<task id=\"r\" subject=\"Water\">" + recurrence + "</task>");
		launch(hgTaskList.class, new Intent().putExtra("list", file.getPath()).putExtra("edit", "edit"));
		return launch(RecurPick.class, new Intent().putExtra("id", "r"));
	}

	@Test
	public void r1_recurPickShowsAndReturnsTheRecurrence() throws Exception {
		ActivityController<RecurPick> controller = recurPick(
				"<recurrence unit=\"monthly\" amount=\"2\" max=\"4\" recurBasedOnCompletion=\"True\" sameWeekday=\"True\"/>");
		RecurPick pick = controller.get();
		// The spinner positions in these tests are 0 Once, 1 daily, 2 weekly and 3 monthly; on
		// recFromSpin, 1 stands for recurBasedOnCompletion True and 0 for False.
		assertEquals(3, ((Spinner) pick.findViewById(R.id.recRegularity)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) pick.findViewById(R.id.recFromSpin)).getSelectedItemPosition());
		assertEquals("2", ((TextView) pick.findViewById(R.id.etAmt)).getText().toString());
		assertTrue(((CheckBox) pick.findViewById(R.id.stopCheck)).isChecked());
		assertEquals("4", ((TextView) pick.findViewById(R.id.etMax)).getText().toString());
		assertTrue(((CheckBox) pick.findViewById(R.id.dayCheck)).isChecked());

		((Spinner) pick.findViewById(R.id.recRegularity)).setSelection(1);
		((TextView) pick.findViewById(R.id.etAmt)).setText("");
		((CheckBox) pick.findViewById(R.id.stopCheck)).setChecked(false);
		((Spinner) pick.findViewById(R.id.recFromSpin)).setSelection(0);
		// Back acts as confirm: the result is OK, and after the pause ItemEdit.recur holds the
		// edited values.
		pick.onBackPressed();
		controller.pause();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals("daily", ItemEdit.recur.getUnit());
		// An emptied amount comes back as 1, and with the stop box cleared the max is an empty
		// string.
		assertEquals("1", ItemEdit.recur.getAmount());
		assertEquals("", ItemEdit.recur.getMax());
		assertEquals("False", ItemEdit.recur.getRecurBasedOnCompletion());
	}

	@Test
	public void r1_discardKeepsTheRecurrence() throws Exception {
		ActivityController<RecurPick> controller = recurPick("<recurrence unit=\"weekly\" amount=\"3\"/>");
		((TextView) controller.get().findViewById(R.id.etAmt)).setText("5");
		// Discard gives RESULT_CANCELED and leaves the loaded amount 3 in ItemEdit.recur, not the
		// typed 5.
		controller.get().findViewById(R.id.discard).performClick();
		controller.pause();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		assertEquals("3", ItemEdit.recur.getAmount());
	}

	@Test
	public void r1_onceRemovesTheRecurrence() throws Exception {
		ActivityController<RecurPick> controller = recurPick("<recurrence unit=\"weekly\"/>");
		((Spinner) controller.get().findViewById(R.id.recRegularity)).setSelection(0);
		// Idling lets the spinner's selection callback run; with Once chosen it disables the
		// amount field.
		idle();
		assertFalse(controller.get().findViewById(R.id.etAmt).isEnabled());
		controller.get().findViewById(R.id.confirm).performClick();
		controller.pause();
		// Once is handed back as a null ItemEdit.recur, not as a recurrence object.
		assertNull(ItemEdit.recur);
	}

	private ListView folders() {
		// The first ListView inside the latest dialog's window; the tests look it up afresh for
		// each click.
		return first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
	}

	@Test
	public void b1_fileBrowserGoesIntoAndUpFoldersAndSavesTheChoice() {
		// The folders give the browser lists/old to walk into and, four levels below the root, the
		// folder that the DropBox shortcut opens.
		File root = Environment.getExternalStorageDirectory();
		new File(root, "lists/old").mkdirs();
		new File(root, "Android/data/com.dropbox.android/files").mkdirs();
		FileBrowser browser = launch(FileBrowser.class, new Intent()).get();
		TextView path = ShadowDialog.getLatestDialog().findViewById(R.id.dir);
		// Position 0 holds the " .." entry, which goes up one folder.
		assertEquals(" ..", folders().getAdapter().getItem(0));
		shadowOf(folders()).performItemClick(indexOf(folders(), "*DropBox"));
		assertEquals("DropBox", path.getText().toString());
		// From the DropBox folder, leaving files, com.dropbox.android, data and Android in turn
		// takes four steps and reaches the root.
		shadowOf(folders()).performItemClick(0);
		shadowOf(folders()).performItemClick(0);
		shadowOf(folders()).performItemClick(0);
		shadowOf(folders()).performItemClick(0);
		assertEquals(root.getPath(), path.getText().toString());

		shadowOf(folders()).performItemClick(indexOf(folders(), "lists"));
		shadowOf(folders()).performItemClick(indexOf(folders(), "old"));
		// Going into old and back up ends in lists, which the positive button then stores.
		shadowOf(folders()).performItemClick(0);
		assertEquals(root.getPath() + "/lists", path.getText().toString());
		pressButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// The chosen path is stored under dir_key, and the browser returns RESULT_OK.
		assertEquals(root.getPath() + "/lists", prefs().getString("dir_key", ""));
	}

	@Test
	public void b1_cloudNoticeAndCancelKeepTheFolder() {
		FileBrowser browser = launch(FileBrowser.class, new Intent()).get();
		// The starred Google Drive entry shows a notice instead of a folder, and confirming after
		// it returns RESULT_CANCELED.
		shadowOf(folders()).performItemClick(indexOf(folders(), "*Google Drive"));
		TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.tv_info);
		assertTrue(info.isShown() && info.getText().toString().startsWith("Lists in Google Drive"));
		pressButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());

		browser = launch(FileBrowser.class, new Intent()).get();
		// The negative button also cancels, and dir_key keeps the path of the test folder dir.
		pressButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
		assertEquals(dir.getPath(), prefs().getString("dir_key", ""));
	}

	/** What the screen's framework does when the user changes a setting. */
	private static void change(Preferences settings, String key, Object value) {
		// Only the change listener runs here, not the framework's own storing of the new value.
		// idle() then runs anything the listener posted before the test checks the result.
		Preference pref = settings.findPreference(key);
		pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
		idle();
	}

	@Test
	public void p1_settingsAreStoredAndReadByTheScreens() throws Exception {
		ActivityController<Preferences> controller = launch(Preferences.class, new Intent());
		Preferences settings = controller.get();
		// A fresh install uses the custom file browser, and Settings shows it ticked.
		assertTrue(((CheckBoxPreference) settings.findPreference("fileBrowser_key")).isChecked());
		change(settings, "datepicker_key", true);
		change(settings, "hidecompl_key", true);
		change(settings, "checkTakeBackup_key", false);
		change(settings, "sort_key", "7");
		Preference fields = settings.findPreference("fields_key");
		// The fields setting opens its multiple-choice dialog from its click listener.
		fields.getOnPreferenceClickListener().onPreferenceClick(fields);
		AlertDialog choose = latestAlert();
		choose.getListView().performItemClick(null, 2, 2); // Priority
		choose.getListView().performItemClick(null, 1, 1); // Percent Done
		// Priority is ticked before Percent Done, yet the stored text lists them in dialog order,
		// Percent Done first.
		pressButton(choose, DialogInterface.BUTTON_POSITIVE);
		controller.pause();
		assertEquals("Percent Done, Priority", prefs().getString("fields_key", ""));
		assertTrue(prefs().getBoolean("datepicker_key", false));
		// Sort choice 7 is stored as its name, Title, not as the index.
		assertEquals("Title", prefs().getString("sort_key", ""));

		File file = writeList("p.tsk", "<task id=\"z\" subject=\"Zed\" priority=\"4\" percentageComplete=\"100\"/>"
				+ "<task id=\"b\" subject=\"Bee\" priority=\"6\"/><task id=\"a\" subject=\"Ay\"/>");
		// A list opened after the pause reads these settings. ItemEdit.datePicker is on, and of
		// Zed, Bee and Ay the done Zed is hidden while the other two are sorted by title.
		hgTaskList list = launch(hgTaskList.class, new Intent().putExtra("list", file.getPath()).putExtra("edit", "edit")).get();
		assertTrue(ItemEdit.datePicker);
		assertEquals(2, list.getListView().getCount()); // completed hidden, sorted by title
		assertEquals("Ay", ((TreeNode) list.getListView().getItemAtPosition(0)).getOutlineTitle());
		assertFalse(hgTaskList.bKeepBackup);
		// The static flag is reset so that other tests get CalendarPick.
		ItemEdit.datePicker = false;
	}

	@Test
	public void p1_aDarkThemeForcesTheTextColourSetting() {
		ActivityController<Preferences> controller = launch(Preferences.class, new Intent());
		Preferences settings = controller.get();
		// With the light theme, the text colour can be set freely, here to 0.
		change(settings, "txtcolor_key", "0");
		assertEquals("0", prefs().getString("txtcolor_key", ""));
		// Choosing theme 1 also stores text colour 1 and disables that setting.
		change(settings, "theme", "1");
		assertEquals("1", prefs().getString("theme", ""));
		assertEquals("1", prefs().getString("txtcolor_key", ""));
		assertFalse(settings.findPreference("txtcolor_key").isEnabled());
		// Writing 0 directly into the prefs shows that reopening Preferences with theme 1 stored
		// forces the colour back to 1.
		prefs().edit().putString("txtcolor_key", "0").commit();
		launch(Preferences.class, new Intent()); // reopened with the dark theme stored
		assertEquals("1", prefs().getString("txtcolor_key", ""));
		// Back on theme 0, the text colour setting is enabled again.
		change(settings, "theme", "0");
		assertTrue(settings.findPreference("txtcolor_key").isEnabled());
	}

	@Test
	public void p1_folderSettingWithItsSubfolderDialog() {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Lists/2026").mkdirs();
		Preferences settings = launch(Preferences.class, new Intent()).get();
		ListPreference folder = (ListPreference) settings.findPreference("dir_key");
		// The folder setting's value is an index into its entries, and passing the index of Lists
		// stores that folder's full path.
		int index = java.util.Arrays.asList(folder.getEntries()).indexOf("Lists");
		change(settings, "dir_key", String.valueOf(index));
		assertEquals(root.getPath() + "/Lists", prefs().getString("dir_key", ""));
		ListView sub = folders();
		// A second dialog lists the chosen folder's subfolders by full path; picking one and
		// confirming replaces both dir_key and the setting's summary.
		shadowOf(sub).performItemClick(indexOf(sub, root.getPath() + "/Lists/2026"));
		pressButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(root.getPath() + "/Lists/2026", prefs().getString("dir_key", ""));
		assertEquals(root.getPath() + "/Lists/2026", folder.getSummary().toString());
	}
}
