/*
 * Robolectric tests for the home-screen widget's parts: the Widget provider and its daily alarm,
 * WidgetService filling each widget, the WidgetConfigTask setup screen, and the WidgetDialog
 * opened by a tap. Each test starts from one task file written before it runs, with due, start and
 * completion dates set relative to a single captured time. Per-widget choices go through the
 * "prefs" SharedPreferences, which the configuration screen writes and the service and dialog
 * read. The tests check which task subjects each view shows for each combination of the completed
 * and started flags.
 */
package com.talvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestBase {
	/**
	 * Captured once per test so that every date in the fixture and every "today" check uses the
	 * same moment.
	 */
	private final long now = System.currentTimeMillis();
	private File file;
	private ShadowAppWidgetManager widgets;

	@Before
	public void writeTodaysList() throws Exception {
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Overdue is due two days ago and Sub due, nested under it, one minute ago; Finished was
		// completed now; Later is due in two days but planned to start two days ago; Started has
		// only a past start; Old done was completed long ago. The fixture has five top-level
		// tasks.
		file = writeList("home.tsk",
				"<task id=\"o\" subject=\"Overdue\" percentageComplete=\"20\" duedate=\"" + TaskListTest.at(now - 172800000L) + "\">"
				+ "<task id=\"s\" subject=\"Sub due\" duedate=\"" + TaskListTest.at(now - 60000L) + "\"/></task>"
				+ "<task id=\"f\" subject=\"Finished\" percentageComplete=\"100\" completiondate=\"" + TaskListTest.at(now)
				+ "\" duedate=\"" + TaskListTest.at(now - 3600000L) + "\"/>"
				+ "<task id=\"l\" subject=\"Later\" duedate=\"" + TaskListTest.at(now + 172800000L)
				+ "\" plannedstartdate=\"" + TaskListTest.at(now - 172800000L) + "\"/>"
				+ "<task id=\"p\" subject=\"Started\" plannedstartdate=\"" + TaskListTest.at(now - 172800000L) + "\"/>"
				+ "<task id=\"n\" subject=\"Old done\" percentageComplete=\"100\" completiondate=\"2020-01-01 10:00:00\"/>");
	}

	private SharedPreferences widgetPrefs() {
		return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	private void choose(int widget, String list, boolean completed, boolean started) {
		// The flags are stored as the strings "true" and "false", which is the form w3 expects the
		// configuration screen to write.
		widgetPrefs().edit().putString("list_" + widget, list).putString("compl_" + widget, String.valueOf(completed))
				.putString("start_" + widget, String.valueOf(started)).commit();
	}

	/** Starts WidgetService and waits for its worker thread to fill the widgets. */
	private void refresh() throws Exception {
		WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
		service.onStartCommand(new Intent(app, WidgetService.class), 0, 1);
		// The worker thread is held in a private field, so reflection is the only way to wait on
		// it; the 10 second join limit makes a hung worker fail the assertions instead of blocking
		// the run.
		Field worker = WidgetService.class.getDeclaredField("background");
		worker.setAccessible(true);
		((Thread) worker.get(service)).join(10000);
		idle();
	}

	private String shown(int widget, int id) {
		return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
	}

	@Test
	public void w1_updateSchedulesTheDailyRefreshAndDisableCancelsIt() {
		// Creating the widget runs the provider's update, which must start WidgetService for this
		// id and set a repeating alarm with a one-day interval.
		int widget = widgets.createWidget(Widget.class, R.layout.widget_layout);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());
		assertEquals(widget, started.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(86400000L, alarms.peekNextScheduledAlarm().interval);
		// A restarted process no longer holds the handle from onUpdate.
		ReflectionHelpers.setStaticField(Widget.class, "alarmService", null);
		// With the static handle cleared, the test checks that disabling still leaves no alarm
		// scheduled.
		new Widget().onDisabled(app);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void w2_widgetShowsTodaysOpenStartedAndCompletedTasks() throws Exception {
		int all = widgets.createWidget(Widget.class, R.layout.widget_layout);
		int plain = widgets.createWidget(Widget.class, R.layout.widget_layout);
		// With both flags on, the open list adds Later and Started to the two overdue tasks, and
		// the done list shows Finished but not Old done; with both flags off only the overdue pair
		// remains and the done list is empty.
		choose(all, file.getPath(), true, true);
		choose(plain, file.getPath(), false, false);
		refresh();
		// The title is the file name without its ".tsk" ending.
		assertEquals("home", shown(all, R.id.TextView));
		assertEquals("-Overdue\n-Sub due\n-Later\n-Started", shown(all, R.id.todos));
		assertEquals("Finished\n", shown(all, R.id.doneTodos));
		assertEquals("-Overdue\n-Sub due", shown(plain, R.id.todos));
		assertEquals("", shown(plain, R.id.doneTodos));

		// Both widgets show the same file, and each tap opens the list for its own widget.
		widgets.getViewFor(all).findViewById(R.id.todos).performClick();
		assertEquals(all, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(widgets.getViewFor(all).findViewById(R.id.btnMore).hasOnClickListeners());
	}

	@Test
	public void w2_aFileThatIsNotTskShowsNoTasks() throws Exception {
		int widget = widgets.createWidget(Widget.class, R.layout.widget_layout);
		File notes = new File(dir, "home.txt");
		// Once renamed, the path no longer ends in ".tsk", so the service must show nothing for
		// it.
		file.renameTo(notes);
		choose(widget, notes.getPath(), true, true);
		refresh();
		assertEquals("", shown(widget, R.id.todos));
	}

	@Test
	public void w3_configurationStoresTheFileAndFlagsAndPushesTheFirstView() {
		int widget = widgets.createWidget(Widget.class, R.layout.widget_layout);
		WidgetConfigTask config = launch(WidgetConfigTask.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).get();
		// Picking the file opens a system chooser; the result is fed back by hand.
		config.findViewById(R.id.btnDir).performClick();
		Intent chooser = shadowOf(config).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(config).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(file.getPath(), ((TextView) config.findViewById(R.id.btnDir)).getText().toString());
		// A refused file leaves the earlier choice in place.
		shadowOf(config).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "notes.txt"))));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This is not a proper"));
		((CheckBox) config.findViewById(R.id.chkCompl)).setChecked(true);
		// The widget's creation already started the service, so the list is cleared to make the
		// check below see only the start caused by OK.
		shadowOf(app).clearStartedServices();
		config.findViewById(R.id.okbutton).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(widget, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(file.getPath(), widgetPrefs().getString("list_" + widget, ""));
		assertEquals("true", widgetPrefs().getString("compl_" + widget, ""));
		assertEquals("false", widgetPrefs().getString("start_" + widget, ""));
		assertEquals(file.getPath(), shown(widget, R.id.TextView));
		// Until the service runs, the new widget shows the chosen path as its title and a
		// placeholder instead of tasks.
		assertEquals("Please refresh", shown(widget, R.id.todos));
		assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Reopening the screen for the same widget must restore the saved checkbox state.
		config = launch(WidgetConfigTask.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).get();
		assertTrue(((CheckBox) config.findViewById(R.id.chkCompl)).isChecked());
	}

	@Test
	public void w4_dialogShowsTodaysTasksAndEditOpensTheList() {
		// Widget id 9 is never created; the dialog needs only its preferences and the id in the
		// intent.
		choose(9, file.getPath(), true, true);
		Intent tap = new Intent().setData(Uri.withAppendedPath(Uri.parse("xxx://widget/"), file.getPath()))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9);
		WidgetDialog dialog = launch(WidgetDialog.class, tap).get();
		assertEquals("home", ((TextView) dialog.findViewById(R.id.wtitle)).getText().toString());
		// Unlike the widget view, the dialog's open list ends with a newline.
		assertEquals("-Overdue\n-Sub due\n-Later\n-Started\n", ((TextView) dialog.findViewById(R.id.wtodo)).getText().toString());
		assertEquals("Finished\n", ((TextView) dialog.findViewById(R.id.wdone)).getText().toString());
		dialog.findViewById(R.id.w_edit_btn).performClick();
		Intent opens = shadowOf(dialog).getNextStartedActivity();
		assertEquals(file, new File(opens.getData().getPath()));

		hgTaskList list = launch(hgTaskList.class, opens).get();
		assertEquals("home.tsk", ((TextView) list.findViewById(R.id.tvHeader)).getText().toString());
		// The list screen opened by Edit shows five rows for this fixture.
		assertEquals(5, list.getListView().getCount());
	}

	@Test
	public void w4_withoutExtrasTheFlagsAreOff() {
		WidgetDialog dialog = launch(WidgetDialog.class, new Intent().setData(Uri.withAppendedPath(Uri.parse("xxx://widget/"), file.getPath()))).get();
		// With no widget id in the intent, both flags count as off, so only the overdue pair
		// appears and the done list is empty.
		assertEquals("-Overdue\n-Sub due\n", ((TextView) dialog.findViewById(R.id.wtodo)).getText().toString());
		assertEquals("", ((TextView) dialog.findViewById(R.id.wdone)).getText().toString());
	}
}
