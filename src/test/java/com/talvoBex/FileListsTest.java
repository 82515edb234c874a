/*
 * Exercises FileLists, the screen that lists the .tsk files of the folder saved under dir_key,
 * together with the hgTaskList screen it opens. Tests write list files into the temporary folder
 * from AppTestBase, launch the screen and read its rows as maps with name, size and date keys.
 * They then check the intents the screen starts, the files on disk and the Preference settings.
 * Robolectric only records a started activity, so each test passes that intent to launch itself.
 * Activity results are likewise fed back with receiveResult.
 */
package com.talvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileListsTest extends AppTestBase {

	/**
	 * ACTION_MAIN carries no shared text, so the screen behaves as when opened from the launcher.
	 */
	private FileLists start() {
		return launch(FileLists.class, new Intent(Intent.ACTION_MAIN)).get();
	}

	/**
	 * Collects the "name" value of every adapter row in list order, so a test can compare the
	 * whole list as one string.
	 */
	private static List<String> names(FileLists screen) {
		ListAdapter rows = screen.getListView().getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			names.add((String) ((Map<?, ?>) rows.getItem(i)).get("name"));
		return names;
	}

	@Test
	public void f1_listsTheTskFilesOfTheFolderByName() throws Exception {
		writeList("work.tsk", "");
		writeList("Home.tsk", "");
		// Neither the .tsk.bak backup nor the .txt file is listed while backups are off.
		writeList("work.20260101-101010.tsk.bak", "");
		new File(dir, "notes.txt").createNewFile();
		FileLists screen = start();
		// The rows come sorted by name, so Home.tsk comes before work.tsk.
		assertEquals("[Home.tsk, work.tsk]", names(screen).toString());
		Map<?, ?> row = (Map<?, ?>) screen.getListView().getAdapter().getItem(1);
		// The size column is the byte length with "b" appended. An empty list written by writeList
		// is 69 bytes, the XML declaration, newline and empty tasks element together, so it shows
		// "69b".
		assertEquals(new File(dir, "work.tsk").length() + "b", row.get("size"));
		assertNotNull(row.get("date"));
	}

	@Test
	public void f1_backupsAreListedWhenShowBackupsIsOn() throws Exception {
		writeList("work.tsk", "");
		writeList("work.20260101-101010.tsk.bak", "");
		// With checkBackup_key on, backups are listed as well, and they take part in the same name
		// sort: the digit after "work." sorts before the "t" of "tsk".
		prefs().edit().putBoolean("checkBackup_key", true).commit();
		assertEquals("[work.20260101-101010.tsk.bak, work.tsk]", names(start()).toString());
	}

	@Test
	public void f1_anEmptyFolderShowsTheHelpText() {
		FileLists screen = start();
		assertEquals(0, screen.getListView().getCount());
		// With no files at all, the fileList help text is shown as an alert.
		assertEquals(screen.getString(R.string.fileList), alertMessage().toString());
	}

	@Test
	public void f2_newListCreatesTheFileAndOpensIt() throws Exception {
		FileLists screen = start();
		// The fab asks for a list name in a dialog with a text field.
		screen.findViewById(R.id.fab).performClick();
		type(latestAlert(), "groceries");
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		Intent open = shadowOf(screen).getNextStartedActivity();
		// The typed name gets ".tsk" appended, and "edit" is "new" for a new list.
		assertEquals("groceries.tsk", open.getStringExtra("list"));
		assertEquals("new", open.getStringExtra("edit"));

		// By the time the list screen is up, the file exists with a tasks root and the list has no
		// rows.
		hgTaskList list = launch(hgTaskList.class, open).get();
		File created = new File(dir, "groceries.tsk");
		assertTrue(read(created).contains("<tasks>"));
		assertEquals(0, list.getListView().getCount());
	}

	@Test
	public void f2_theNameOfAnExistingListOpensItAndKeepsItsTasks() throws Exception {
		File kept = writeList("groceries.tsk", "<task id=\"a\" subject=\"Milk\"/>");
		FileLists screen = start();
		screen.findViewById(R.id.fab).performClick();
		type(latestAlert(), "groceries");
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		// Giving the name of an existing file opens that file without rewriting it, so its one
		// task is kept.
		hgTaskList list = launch(hgTaskList.class, shadowOf(screen).getNextStartedActivity()).get();
		assertEquals(1, list.getListView().getCount());
		assertTrue(read(kept).contains("Milk"));
	}

	@Test
	public void f2_anEmptyNameCreatesNoList() {
		FileLists screen = start();
		screen.findViewById(R.id.fab).performClick();
		// Pressing OK without typing anything leaves an empty name, which starts nothing and
		// creates no file.
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(0, dir.list().length);
	}

	@Test
	public void f3_tappingARowOpensTheListWithItsTasks() throws Exception {
		writeList("home.tsk", "<task id=\"a\" subject=\"Water plants\"/>");
		FileLists screen = start();
		shadowOf(screen.getListView()).performItemClick(0);
		// The open may be started off the main thread, so nextStarted polls for the intent instead
		// of reading it once.
		Intent open = nextStarted(screen);
		assertEquals("home.tsk", open.getStringExtra("list"));
		// Opening an existing row passes "edit" as "edit" rather than "new".
		assertEquals("edit", open.getStringExtra("edit"));

		hgTaskList list = launch(hgTaskList.class, open).get();
		assertEquals(1, list.getListView().getCount());
		// Each list row is a TreeNode whose title is taken from the task's subject attribute.
		assertEquals("Water plants", ((TreeNode) list.getListView().getItemAtPosition(0)).getOutlineTitle());
	}

	@Test
	public void f4_deleteRemovesTheFileAndItsRow() throws Exception {
		writeList("a.tsk", "");
		writeList("b.tsk", "");
		FileLists screen = start();
		// Delete removes the file from disk and its row from the list.
		longPress(screen, 0, "Delete");
		assertFalse(new File(dir, "a.tsk").exists());
		assertEquals("[b.tsk]", names(screen).toString());
	}

	@Test
	public void f5_renameMovesTheFileAndItsFilesDbRow() throws Exception {
		File old = writeList("a.tsk", "");
		File renamed = new File(dir, "b.tsk");
		// The phone's data folder holds no files.db yet; the app's own database holds a row.
		File phoneData = ReflectionHelpers.getStaticField(Environment.class, "DIR_ANDROID_DATA");
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", tmp.newFolder("data"));
		Data data = new Data(app).open();
		ContentValues row = new ContentValues();
		row.put("name", old.getAbsolutePath());
		// The row is written straight into the app's own files.db with the file's absolute path,
		// the key fetchFile looks up after the rename.
		SQLiteDatabase files = SQLiteDatabase.openDatabase(app.getDatabasePath("files.db").getPath(), null, 0);
		files.insert("files", null, row);
		files.close();
		data.close();

		FileLists screen = start();
		longPress(screen, 0, "Rename");
		// The rename dialog takes the full name including ".tsk".
		type(latestAlert(), "b.tsk");
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);

		assertFalse(old.exists());
		assertTrue(renamed.exists());
		assertEquals("[b.tsk]", names(screen).toString());
		data = new Data(app).open();
		// Exactly one row is found under the new path, so the rename moved the files.db row along
		// with the file.
		Cursor c = data.fetchFile(renamed.getAbsolutePath());
		assertEquals(1, c.getCount());
		c.close();
		data.close();
		// Puts the real data folder back, so later tests do not see the temporary one.
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", phoneData);
	}

	@Test
	public void f6_fileBrowserChoiceChangesTheListedFolder() throws Exception {
		File other = new File(Environment.getExternalStorageDirectory(), "other");
		other.mkdirs();
		new File(other, "far.tsk").createNewFile();
		FileLists screen = start();
		popup(screen, R.id.btnOverflow, "File Browser");
		Intent browse = shadowOf(screen).getNextStartedActivity();
		assertEquals(FileBrowser.class.getName(), browse.getComponent().getClassName());

		FileBrowser browser = launch(FileBrowser.class, browse).get();
		// The browser shows its folders as a ListView inside a dialog, and first finds that list
		// within the dialog's views.
		android.widget.ListView folders = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				android.widget.ListView.class);
		shadowOf(folders).performItemClick(folders.getCount() - 1); // "other" sorts last
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());

		// The result is delivered to the screen by hand. The screen then stores the chosen folder
		// under dir_key and lists only that folder's files.
		shadowOf(screen).receiveResult(browse, Activity.RESULT_OK, null);
		assertEquals(other.getPath(), prefs().getString("dir_key", ""));
		assertEquals("[far.tsk]", names(screen).toString());
	}

	@Test
	public void f6_systemChooserChoiceChangesTheListedFolder() throws Exception {
		// With fileBrowser_key off, the same menu item opens the system chooser instead of
		// FileBrowser.
		prefs().edit().putBoolean("fileBrowser_key", false).commit();
		File other = tmp.newFolder("other");
		File far = new File(other, "far.tsk");
		far.createNewFile();
		FileLists screen = start();
		popup(screen, R.id.btnOverflow, "File Browser");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_GET_CONTENT intent as its EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// The folder that holds the chosen file becomes the new dir_key.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(far)));
		assertEquals(other.getPath(), prefs().getString("dir_key", ""));
		assertEquals("[far.tsk]", names(screen).toString());
	}

	@Test
	public void f7_recentListReopensTheLastList() throws Exception {
		writeList("last.tsk", "");
		// With recentlist_key on, starting the screen reopens the file named by lastFile in
		// hgTaskList without any tap.
		prefs().edit().putBoolean("recentlist_key", true).putString("lastFile", "last.tsk").commit();
		FileLists screen = start();
		Intent open = nextStarted(screen);
		assertEquals(hgTaskList.class.getName(), open.getComponent().getClassName());
		assertEquals("last.tsk", open.getStringExtra("list"));
	}

	@Test
	public void f8_sharedTextBecomesANewTaskOfTheNextListOpened() throws Exception {
		File home = writeList("home.tsk", "");
		// With shared text the recent list is not reopened.
		prefs().edit().putBoolean("recentlist_key", true).putString("lastFile", "home.tsk").commit();
		// Two lines of shared text: the first is expected as the task title, the rest as its
		// description.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Buy milk\nskimmed, two litres");
		FileLists screen = launch(FileLists.class, send).get();
		shadowOf(screen.getListView()).performItemClick(0);
		Intent open = nextStarted(screen);
		assertEquals("share", open.getStringExtra("type"));
		// Only the tapped list is started; the recent list is not opened as well.
		assertNull(shadowOf(screen).getNextStartedActivity());

		org.robolectric.android.controller.ActivityController<hgTaskList> list = launch(hgTaskList.class, open);
		// Given the "share" type, hgTaskList starts the item editor at once, and the editor
		// arrives with the first line already in its title field.
		Intent edit = shadowOf(list.get()).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<ItemEdit> editor = launch(ItemEdit.class, edit);
		assertEquals("Buy milk", ((android.widget.EditText) editor.get().findViewById(R.id.ititle)).getText().toString());
		// Closing the editor and pausing the list writes the task into home.tsk, which is read
		// only after both steps.
		editor.pause().stop().destroy();
		list.pause();
		String saved = read(home);
		assertTrue(saved, saved.contains("subject=\"Buy milk\""));
		assertTrue(saved, saved.contains("<description>skimmed, two litres</description>"));

		// Only the next list opened takes the text.
		shadowOf(screen.getListView()).performItemClick(0);
		// The second open carries no "type" extra, so the shared text is used only once.
		assertNull(nextStarted(screen).getStringExtra("type"));
	}

	@Test
	public void f9_overflowOpensAlarmsSettingsHelpAndAbout() {
		FileLists screen = start();
		// Each overflow item is checked in turn: Alarm List and Settings start their screens,
		// while Help and About show their texts as alerts.
		popup(screen, R.id.btnOverflow, "Alarm List");
		assertEquals(AlarmLists.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		popup(screen, R.id.btnOverflow, "Settings");
		assertEquals(Preferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		popup(screen, R.id.btnOverflow, "Help");
		assertEquals(screen.getString(R.string.helpfile), alertMessage().toString());
		popup(screen, R.id.btnOverflow, "About");
		assertEquals(screen.getString(R.string.about_text), alertMessage().toString());
	}

	@Test
	public void f9_whatsNewIsShownAfterAnUpgrade() {
		// A stored versionNo of 0 is older than the current one, so the screen shows the newStuff
		// text and saves 1. Since the base class stores 1, other tests do not see this alert.
		prefs().edit().putInt("versionNo", 0).commit();
		FileLists screen = start();
		assertEquals(screen.getString(R.string.newStuff), alertMessage().toString());
		assertEquals(1, prefs().getInt("versionNo", 0));
	}
}
