package com.talvoBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Shared arrangements: a folder for the lists, the "Preference" settings, and the taps a user
 * gives (overflow menu, long press menu, dialog buttons).
 */
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Application app;
	protected File dir;

	@Before
	public void arrangeHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		dir = tmp.newFolder("lists");
		// The app keeps its context and settings in static fields; a test starts from this app.
		new Data(app);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		hgTaskList.mCtx = app;
		hgTaskList.changes = 0;
		prefs().edit().putString("dir_key", dir.getPath()).putInt("versionNo", 1).commit();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("Preference", 0);
	}

	protected File writeList(String name, String tasks) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tasks>" + tasks
				+ "<syncmlconfig/></tasks>").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	protected static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The start tag of the element with that id. */
	protected static String tag(String xml, String id) {
		int at = xml.indexOf("id=\"" + id + "\"");
		return xml.substring(xml.lastIndexOf('<', at), xml.indexOf('>', at) + 1);
	}

	protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** The activity the screen started last, waiting for ones started from a worker thread. */
	protected static Intent nextStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		return null;
	}

	/** Taps the item of the screen's overflow popup, or of its submenus, with that title. */
	protected static void popup(Activity activity, int overflowId, String title) {
		activity.findViewById(overflowId).performClick();
		idle();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = find(menu.getMenu(), title);
		if (item == null)
			throw new AssertionError("no menu item " + title);
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
		idle();
	}

	private static MenuItem find(android.view.Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle()))
				return item;
			SubMenu sub = item.getSubMenu();
			if (sub != null && find(sub, title) != null)
				return find(sub, title);
		}
		return null;
	}

	/** Long presses a row of the list and taps the item with that title in its menu. */
	protected static void longPress(android.app.ListActivity screen, int position, String title) {
		ListView list = screen.getListView();
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static CharSequence alertMessage() {
		return shadowOf(latestAlert()).getMessage();
	}

	protected static void pressButton(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	/** Types into the first text field of the dialog. */
	protected static void type(Dialog dialog, String text) {
		first(dialog.getWindow().getDecorView(), EditText.class).setText(text);
	}

	protected static <T extends View> T first(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = first(group.getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
