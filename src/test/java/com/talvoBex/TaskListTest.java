/*
 * Robolectric tests that drive the hgTaskList screen over small XML task lists. Each test writes a
 * list file, opens the screen on it and acts as a user would, through clicks, long-press menus,
 * overflow popups, dialogs and hand-built drag events. It then checks the visible row titles, the
 * row views, the intents, broadcasts and services started, or the saved file text. Saving is
 * triggered only by pausing the screen (save()), so file checks always come after it. The static
 * sort order is reset before each test, and any opened screen is destroyed after it.
 */
package com.talvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest extends AppTestBase {
	/**
	 * The same pattern writes the date attributes into each list and builds the expected strings,
	 * so file values and assertions always match to the second.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Taken once per test. Every relative date in the lists is an offset from it: 3600000 ms is
	 * one hour, 172800000 two days, 864000000 ten days.
	 */
	private final long now = System.currentTimeMillis();
	private File file;
	private ActivityController<hgTaskList> controller;
	private hgTaskList screen;

	/**
	 * For example, at(now + 3600000L) is the text of the moment one hour after now, the form the
	 * list file and the assertions both use.
	 */
	static String at(long millis) {
		return SDF.format(new Date(millis));
	}

	/**
	 * The sort order is a static field, and a value set by an earlier test in the same run (t10
	 * picks DESC) would otherwise leak into this one.
	 */
	@Before
	public void writeTheList() throws Exception {
		// A fresh process sorts ascending.
		Field order = hgTaskList.class.getDeclaredField("sSortOrder");
		order.setAccessible(true);
		order.set(null, "ASC");
		// Alpha is a root task due two days ago, with subtasks Alpha one (planned to start in ten
		// days) and Alpha two (done). Bravo was started an hour ago, and Charlie is due in an
		// hour. Category k lists ids a and c. Most tests depend on the roots appearing as Alpha,
		// Bravo, Charlie in file order.
		file = writeList("home.tsk",
				"<task id=\"a\" subject=\"Alpha\" priority=\"5\" percentageComplete=\"40\" duedate=\"" + at(now - 172800000L) + "\">"
				+ "<description>Alpha notes</description>"
				+ "<task id=\"a1\" subject=\"Alpha one\" plannedstartdate=\"" + at(now + 864000000L) + "\"/>"
				+ "<task id=\"a2\" subject=\"Alpha two\" percentageComplete=\"100\"/></task>"
				+ "<task id=\"b\" subject=\"Bravo\" priority=\"2\" percentageComplete=\"0\" actualstartdate=\"" + at(now - 3600000L) + "\"/>"
				+ "<task id=\"c\" subject=\"Charlie\" priority=\"9\" duedate=\"" + at(now + 3600000L) + "\">"
				+ "<description>Call at noon</description></task>"
				+ "<category id=\"k\" subject=\"home\" categorizables=\"a c\"/>");
	}

	/**
	 * Tests that never open the screen leave controller null, so there is nothing to tear down.
	 */
	@After
	public void leaveTheScreen() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * Keeps both the controller and the activity in fields, because save(), leave(), row() and
	 * titles() all work on them.
	 */
	private hgTaskList open() {
		controller = launch(hgTaskList.class, new Intent().putExtra("list", file.getPath()).putExtra("edit", "edit"));
		screen = controller.get();
		return screen;
	}

	/**
	 * Reads the adapter items by list position, so it lists only what is shown: collapsed subtasks
	 * and filtered-out tasks are absent.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < screen.getListView().getCount(); i++)
			titles.add(((TreeNode) screen.getListView().getItemAtPosition(i)).getOutlineTitle());
		return titles;
	}

	/**
	 * Pending main-looper work runs first, then the list is measured and laid out at 480 by 2000
	 * so it builds its child views. The height is large enough to hold every row of these lists. A
	 * ListView holds children only for visible rows, so the child index is the position minus the
	 * first visible position.
	 */
	private View row(int position) {
		idle();
		ViewGroup list = screen.getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(position - screen.getListView().getFirstVisiblePosition());
	}

	/**
	 * The status circle is the GradientDrawable in the check image; its first colour is what the
	 * tests compare.
	 */
	private static int circleColour(View row) {
		GradientDrawable circle = (GradientDrawable) ((android.widget.ImageView) row.findViewById(R.id.check)).getDrawable();
		return circle.getColors()[0];
	}

	/**
	 * The editor gets exactly the intent the list screen tried to start, so it sees the same
	 * extras.
	 */
	private ActivityController<ItemEdit> editor(Intent intent) {
		return launch(ItemEdit.class, intent);
	}

	/**
	 * The editor is taken through pause, stop and destroy first, so whatever it does on leaving is
	 * done before the list screen gets RESULT_OK. The result has null data, so the screen gets
	 * only the result code. The final idle runs any work the result posts.
	 */
	private void leave(ActivityController<ItemEdit> edit, Intent started) {
		edit.pause().stop().destroy();
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null);
		idle();
	}

	/**
	 * Pausing is the save point. After a save a test must call controller.resume() before
	 * interacting again, as t6 does.
	 */
	private void save() {
		controller.pause();
	}

	/**
	 * fields_key chooses the fields on the info line. The expected text shows priority as *5, the
	 * category in brackets and the percentage.
	 */
	@Test
	public void t1_treeShowsRootsCollapsedWithFieldsDatesAndStatusCircles() throws Exception {
		prefs().edit().putString("fields_key", "Category, Percent Done, Priority").commit();
		open();
		assertEquals("[Alpha, Bravo, Charlie]", titles().toString());
		View alpha = row(0);
		assertEquals("*5 [home] 40%", ((TextView) alpha.findViewById(R.id.info)).getText().toString());
		assertFalse(((TextView) alpha.findViewById(R.id.date)).getText().toString().isEmpty());
		// Alpha's due date lies two days in the past; red is the colour expected for it.
		assertEquals(Color.RED, circleColour(alpha));
		// Bravo has only an actual start an hour ago; Charlie, on the next line, is due within the
		// hour and expected orange.
		assertEquals(screen.getResources().getColor(R.color.bluelight), circleColour(row(1)));
		assertEquals(Color.argb(255, 247, 127, 0), circleColour(row(2)));

		// The expander icon inserts the subtasks directly below their parent.
		alpha.findViewById(R.id.icon).performClick();
		assertEquals("[Alpha, Alpha one, Alpha two, Bravo, Charlie]", titles().toString());
		View child = row(1);
		// A subtask's icon is expected to be indented by 20 pixels of left padding.
		assertEquals(20, child.findViewById(R.id.icon).getPaddingLeft());
		assertEquals(Color.DKGRAY, circleColour(child));
		TextView done = (TextView) row(2).findViewById(R.id.text);
		// Alpha two is 100% complete, so its title is expected to be struck through.
		assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

		// Alpha is still at position 0 after expanding, so the same icon collapses it again.
		row(0).findViewById(R.id.icon).performClick();
		assertEquals("[Alpha, Bravo, Charlie]", titles().toString());
	}

	/**
	 * Editing only the title must leave the plannedstartdate attribute, which the editor does not
	 * show, in the saved file.
	 */
	@Test
	public void t1_e1_subtaskPlannedStartIsShownAndKeptThroughAnEdit() throws Exception {
		open();
		row(0).findViewById(R.id.icon).performClick();
		TextView start = (TextView) row(1).findViewById(R.id.stdate);
		assertFalse(start.getText().toString().isEmpty());

		// Tapping the title text of a row starts the editor for that task.
		row(1).findViewById(R.id.text).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		ActivityController<ItemEdit> editor = editor(edit);
		((TextView) editor.get().findViewById(R.id.ititle)).setText("Alpha first");
		leave(editor, edit);
		save();
		// tag picks out the text for id a1, so the check cannot be satisfied by another task's
		// attributes.
		String subtask = tag(read(file), "a1");
		assertTrue(subtask, subtask.contains("subject=\"Alpha first\"") && subtask.contains("plannedstartdate=\"" + at(now + 864000000L)));
	}

	@Test
	public void t2_fileHandedInByAnotherAppOpens() {
		// No list extra here; the file comes as the data Uri of a view intent, and the header is
		// expected to show just the file name.
		controller = launch(hgTaskList.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		screen = controller.get();
		assertEquals("home.tsk", ((TextView) screen.findViewById(R.id.tvHeader)).getText().toString());
		assertEquals("[Alpha, Bravo, Charlie]", titles().toString());
	}

	@Test
	public void t3_addTaskWithThePlusButtonAndTheMenu() throws Exception {
		open();
		// The plus button asks for a root task (type newParent). The long-press Add below also
		// adds one, and both land after Charlie in the order added.
		screen.findViewById(R.id.fab).performClick();
		Intent add = shadowOf(screen).getNextStartedActivity();
		assertEquals("newParent", add.getStringExtra("type"));
		ActivityController<ItemEdit> editor = editor(add);
		((TextView) editor.get().findViewById(R.id.ititle)).setText("Delta");
		leave(editor, add);

		longPress(screen, 1, "Add");
		add = shadowOf(screen).getNextStartedActivity();
		editor = editor(add);
		((TextView) editor.get().findViewById(R.id.ititle)).setText("Echo");
		leave(editor, add);
		assertEquals("[Alpha, Bravo, Charlie, Delta, Echo]", titles().toString());
		save();
		assertTrue(read(file).contains("subject=\"Echo\""));
	}

	@Test
	public void t4_addSubtaskUnderTheLongPressedTask() throws Exception {
		open();
		// The long-pressed row's id, b, travels as the parent extra. The flat-list toggle then
		// shows the new subtask without expanding Bravo.
		longPress(screen, 1, "Add subtask");
		Intent add = shadowOf(screen).getNextStartedActivity();
		assertEquals("newChild", add.getStringExtra("type"));
		assertEquals("b", add.getStringExtra("parent"));
		ActivityController<ItemEdit> editor = editor(add);
		((TextView) editor.get().findViewById(R.id.ititle)).setText("Bravo child");
		leave(editor, add);
		popup(screen, R.id.btnOverflow, "Flat List / Treeview");
		assertEquals("[Alpha, Alpha one, Alpha two, Bravo, Bravo child, Charlie]", titles().toString());
		save();
		// Whitespace before each tag is removed so the regex can require Bravo's element to open
		// directly onto its new child; (?s) lets . cross newlines.
		assertTrue(read(file).replaceAll("\\s+<", "<").matches("(?s).*subject=\"Bravo\"[^>]*><task[^>]*subject=\"Bravo child\".*"));
	}

	@Test
	public void t5_editATaskFromItsTitleAndFromTheMenu() throws Exception {
		open();
		// Row 2 is Charlie, so the editor is expected to be started with id c.
		row(2).findViewById(R.id.text).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals("c", edit.getStringExtra("id"));
		ActivityController<ItemEdit> editor = editor(edit);
		((TextView) editor.get().findViewById(R.id.ititle)).setText("Charlie renamed");
		leave(editor, edit);

		// The long-press menu on row 1 edits Bravo; its priority is changed through the priority
		// field.
		longPress(screen, 1, "Edit");
		edit = shadowOf(screen).getNextStartedActivity();
		assertEquals("b", edit.getStringExtra("id"));
		editor = editor(edit);
		((TextView) editor.get().findViewById(R.id.etPrio)).setText("7");
		leave(editor, edit);
		save();
		String saved = read(file);
		assertTrue(saved, saved.contains("subject=\"Charlie renamed\""));
		assertTrue(saved, tag(saved, "b").contains("priority=\"7\""));
	}

	@Test
	public void t6_tappingTheCircleCompletesAndReopensATaskAndDropsItsAlarm() throws Exception {
		// An alarm is stored for Bravo first, so completing the task can be seen to remove it.
		Data data = new Data(app).open();
		data.createAlarm("Bravo", file.getAbsolutePath(), "b", "0", String.valueOf(now + 3600000L), String.valueOf(now + 3600000L));
		data.close();
		open();
		// Tapping the circle completes the task: percent becomes 100, the colour name green, and
		// the alarm table is left empty.
		row(1).findViewById(R.id.check).performClick();
		assertEquals(100, ((TreeNode) screen.getListView().getItemAtPosition(1)).getPercentDone());
		assertEquals("green", ((TreeNode) screen.getListView().getItemAtPosition(1)).getIconColor());
		data = new Data(app).open();
		assertEquals(0, data.fetchAllAlarms().getCount());
		data.close();
		save();
		assertTrue(tag(read(file), "b").contains("completiondate=\""));

		// The save paused the screen; resuming lets the second tap reopen the task, after which no
		// completiondate attribute may remain anywhere in the file.
		controller.resume();
		row(1).findViewById(R.id.check).performClick();
		save();
		assertFalse(read(file).contains("completiondate"));
	}

	@Test
	public void t6_aRecurringTaskMovesItsDatesInstead() throws Exception {
		// A fixed due date keeps the expected next date independent of now. A weekly recurrence of
		// amount 1 moves it seven days forward, and completion must leave percent at 0 with no
		// completiondate.
		file = writeList("recur.tsk", "<task id=\"r\" subject=\"Water\" percentageComplete=\"0\" duedate=\"2026-05-01 10:00:00\">"
				+ "<recurrence unit=\"weekly\" amount=\"1\"/></task>");
		open();
		row(0).findViewById(R.id.check).performClick();
		TreeNode task = (TreeNode) screen.getListView().getItemAtPosition(0);
		assertEquals(0, task.getPercentDone());
		assertEquals("2026-05-08 10:00:00", task.getComplDueDate());
		save();
		String saved = read(file);
		assertTrue(saved, saved.contains("duedate=\"2026-05-08 10:00:00\"") && !saved.contains("completiondate"));
	}

	@Test
	public void t7_deleteALeafTaskButNotOneWithSubtasks() throws Exception {
		open();
		// Alpha has subtasks, so Delete must only show the has_childnodes alert and leave all
		// three rows.
		longPress(screen, 0, "Delete");
		assertEquals(screen.getString(R.string.has_childnodes), alertMessage().toString());
		assertEquals(3, screen.getListView().getCount());

		// Bravo is a leaf and is removed at once; the save then drops it from the file.
		longPress(screen, 1, "Delete");
		assertEquals("[Alpha, Charlie]", titles().toString());
		save();
		assertFalse(read(file).contains("Bravo"));
	}

	@Test
	public void t8_cutCopyAndPaste() throws Exception {
		open();
		// Paste before any Copy or Cut is expected to show the no_paste toast.
		longPress(screen, 2, "Paste");
		assertEquals(screen.getString(R.string.no_paste), ShadowToast.getTextOfLatestToast());
		// Cutting a task with subtasks is refused with its own alert.
		longPress(screen, 0, "Cut");
		assertEquals(screen.getString(R.string.has_childnodes_delete), alertMessage().toString());

		longPress(screen, 2, "Copy Task");
		// Paste to root appends the copied Charlie as a new root, giving two Charlie rows.
		longPress(screen, 0, "Paste to root");
		assertEquals("[Alpha, Bravo, Charlie, Charlie]", titles().toString());
		// Bravo is cut and pasted onto row 2, a Charlie row. It becomes a collapsed subtask there,
		// so it leaves the visible titles.
		longPress(screen, 1, "Cut");
		longPress(screen, 2, "Paste");
		assertEquals("[Alpha, Charlie, Charlie]", titles().toString());
		save();
		String saved = read(file).replaceAll("\\s+<", "<");
		// The optional description group lets the regex match whichever Charlie element received
		// Bravo, whether or not it carries a description.
		assertTrue(saved, saved.matches("(?s).*subject=\"Charlie\"[^>]*>(<description>[^<]*</description>)?<task[^>]*subject=\"Bravo\".*"));
	}

	/**
	 * Builds a DragEvent through the first obtain method with six or more parameters, filled by
	 * parameter type. ClipData carries the task id as plain text. Parameters of other types stay
	 * null. If no such method exists the test fails with an AssertionError.
	 */
	private static DragEvent drag(int action, float x, String id) throws Exception {
		for (Method m : DragEvent.class.getDeclaredMethods()) {
			if (!m.getName().equals("obtain") || m.getParameterTypes().length < 6)
				continue;
			Class<?>[] types = m.getParameterTypes();
			Object[] args = new Object[types.length];
			boolean actionSet = false;
			boolean xSet = false;
			for (int i = 0; i < types.length; i++) {
				if (types[i] == int.class) {
					// The first int parameter is taken as the action and any later int gets 0.
					args[i] = actionSet ? 0 : action;
					actionSet = true;
				} else if (types[i] == float.class) {
					// The first float is the x position; any later float, the y, gets 10.
					args[i] = xSet ? 10f : x;
					xSet = true;
				} else if (types[i] == boolean.class)
					args[i] = false;
				else if (types[i] == ClipDescription.class)
					args[i] = new ClipDescription("id", new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN });
				else if (types[i] == ClipData.class)
					args[i] = ClipData.newPlainText("id", id);
			}
			m.setAccessible(true);
			return (DragEvent) m.invoke(null, args);
		}
		throw new AssertionError("no DragEvent.obtain");
	}

	/** The row's drag listener, to which the system hands the drag events over that row. */
	private static View.OnDragListener dragListener(View row) throws Exception {
		// Reads the listener the row registered, from View's private listener holder. If the row
		// never had a listener set, the holder is null and getClass throws a NullPointerException.
		Field info = View.class.getDeclaredField("mListenerInfo");
		info.setAccessible(true);
		Object listeners = info.get(row);
		Field onDrag = listeners.getClass().getDeclaredField("mOnDragListener");
		onDrag.setAccessible(true);
		return (View.OnDragListener) onDrag.get(listeners);
	}

	/** Drags a row by its handle and drops it at that share of another row's width. */
	private void dragOnto(int from, int onto, float share) throws Exception {
		// The id is read before the drag, because positions change once the drop moves the task.
		String id = ((TreeNode) screen.getListView().getItemAtPosition(from)).getId();
		// A press on the row's drag handle comes first, as a user's would, before any drag event
		// reaches the target row.
		row(from).findViewById(R.id.drag).dispatchTouchEvent(
				MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		View target = row(onto);
		View.OnDragListener onDrag = dragListener(target);
		// As the framework does, ENTERED carries no x.
		onDrag.onDrag(target, drag(DragEvent.ACTION_DRAG_ENTERED, 0, id));
		// x is a share of the target's width; on a 480-wide row, 0.9 gives 432 and 0.1 gives 48.
		onDrag.onDrag(target, drag(DragEvent.ACTION_DRAG_LOCATION, target.getWidth() * share, id));
		onDrag.onDrag(target, drag(DragEvent.ACTION_DROP, target.getWidth() * share, id));
		// Pending work runs before the save, so the file read by the caller holds the moved task.
		idle();
		save();
	}

	@Test
	public void t9_dragATaskByItsHandleOntoAnotherRow() throws Exception {
		open();
		// Bravo dropped near the right edge of Charlie is expected to become Charlie's subtask.
		dragOnto(1, 2, 0.9f);
		String saved = read(file).replaceAll("\\s+<", "<");
		assertTrue(saved, saved.matches("(?s).*subject=\"Charlie\"[^>]*><task[^>]*subject=\"Bravo\".*"));
	}

	@Test
	public void t9_aDropOnTheLeftOfALastChildPlacesTheTaskAfterIt() throws Exception {
		open();
		popup(screen, R.id.btnOverflow, "Expand/Collapse All");
		// With all expanded, the rows are Alpha, Alpha one, Alpha two, Bravo, Charlie. Row 3
		// (Bravo) dropped on the left of row 2 (Alpha two, Alpha's last subtask) should end up
		// after it, inside Alpha's closing tag.
		dragOnto(3, 2, 0.1f);
		String saved = read(file).replaceAll("\\s+<", "<");
		assertTrue(saved, saved.matches("(?s).*subject=\"Alpha two\"[^>]*/><task[^>]*subject=\"Bravo\"[^>]*/></task>.*"));
	}

	@Test
	public void t10_sortButtonSortsByTheChosenFieldAndOrder() {
		open();
		screen.findViewById(R.id.btnSort).performClick();
		// Two dialogs follow in turn: the field list, where item 6 is Title, then the order list,
		// where item 1 is DESC.
		latestAlert().getListView().performItemClick(null, 6, 6); // Title
		idle();
		latestAlert().getListView().performItemClick(null, 1, 1); // DESC
		idle();
		assertEquals("[Charlie, Bravo, Alpha]", titles().toString());

		screen.findViewById(R.id.btnSort).performClick();
		// Item 0 of the field list restores the file order without asking for an order.
		latestAlert().getListView().performItemClick(null, 0, 0); // Unsorted
		idle();
		assertEquals("[Alpha, Bravo, Charlie]", titles().toString());
	}

	@Test
	public void t10_theSettingsSortAppliesAtStart() {
		// Priority ascending gives Bravo (2), Alpha (5), Charlie (9); ascending is the order the
		// setup resets to.
		prefs().edit().putString("sort_key", "Priority").commit();
		open();
		assertEquals("[Bravo, Alpha, Charlie]", titles().toString());
	}

	@Test
	public void t11_searchHighlightsMatchesAndScrollsToTheFirst() {
		open();
		popup(screen, R.id.btnOverflow, "Search");
		// The search text is upper case while the title is not, so matching is expected to ignore
		// case. The list also shows expanded after the search.
		type(latestAlert(), "CHAR");
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Alpha, Alpha one, Alpha two, Bravo, Charlie]", titles().toString());
		// Charlie, at position 4, is the first match: it is selected and gets the yellow
		// background while the rows that don't match stay transparent.
		assertEquals(4, screen.getListView().getSelectedItemPosition());
		assertEquals(screen.getResources().getColor(R.color.yellow), ((ColorDrawable) row(4).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(3).getBackground()).getColor());

		popup(screen, R.id.btnOverflow, "Clear search");
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(4).getBackground()).getColor());
	}

	@Test
	public void t12_filtersByTitlePriorityCategoryAndDueToday() {
		open();
		popup(screen, R.id.btnOverflow, "Title");
		// A title filter keeps the matching subtask together with its parent, so Alpha appears
		// with Alpha one.
		type(latestAlert(), "one");
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Alpha, Alpha one]", titles().toString());

		popup(screen, R.id.btnOverflow, "Priority");
		type(latestAlert(), "4");
		// With 4 and the spinner's third entry, Alpha (5) and Charlie (9) stay and Bravo (2) goes.
		first(latestAlert().getWindow().getDecorView(), android.widget.Spinner.class).setSelection(2);
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Alpha, Charlie]", titles().toString());

		popup(screen, R.id.btnOverflow, "Clear");
		popup(screen, R.id.btnOverflow, "Category");
		// Accepting the category dialog as it opens keeps Alpha and Charlie, the ids the home
		// category names.
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Alpha, Charlie]", titles().toString());

		popup(screen, R.id.btnOverflow, "Due today");
		// Alpha, due two days earlier, is expected to show and Bravo, which has no due date, not.
		assertTrue(titles().contains("Alpha") && !titles().contains("Bravo"));
		popup(screen, R.id.btnOverflow, "Clear");
		// After Clear every task is shown, with Alpha expanded.
		assertEquals("[Alpha, Alpha one, Alpha two, Bravo, Charlie]", titles().toString());
	}

	@Test
	public void t12_dueTodayShowsAMatchingSubtaskUnderItsCollapsedParent() throws Exception {
		// The subtask is due one minute before now, so it is due today while its parent and the
		// other root have no date.
		file = writeList("today.tsk", "<task id=\"p\" subject=\"Garden\"><task id=\"q\" subject=\"Water\" duedate=\""
				+ at(now - 60000L) + "\"/></task><task id=\"r\" subject=\"Later\"/>");
		open();
		popup(screen, R.id.btnOverflow, "Due today");
		// The matching subtask is shown under its parent even though the parent starts collapsed;
		// Later is left out.
		assertEquals("[Garden, Water]", titles().toString());
	}

	@Test
	public void t13_hideAndShowCompletedTasks() throws Exception {
		// Percent 100 marks Finished as done; Open has no percentage at all.
		file = writeList("done.tsk", "<task id=\"x\" subject=\"Open\"/><task id=\"y\" subject=\"Finished\" percentageComplete=\"100\"/>");
		open();
		assertEquals("[Open, Finished]", titles().toString());
		popup(screen, R.id.btnOverflow, screen.getString(R.string.hide_done));
		assertEquals("[Open]", titles().toString());
		popup(screen, R.id.btnOverflow, screen.getString(R.string.show_done));
		assertEquals("[Open, Finished]", titles().toString());
	}

	@Test
	public void t14_flatListShowsEveryTaskWithoutExpanders() {
		open();
		popup(screen, R.id.btnOverflow, "Flat List / Treeview");
		assertEquals("[Alpha, Alpha one, Alpha two, Bravo, Charlie]", titles().toString());
		// Flat rows are expected to hide the expander icon.
		assertEquals(View.GONE, row(1).findViewById(R.id.icon).getVisibility());
		popup(screen, R.id.btnOverflow, "Flat List / Treeview");
		assertEquals("[Alpha, Bravo, Charlie]", titles().toString());
	}

	@Test
	public void t15_expandAndCollapseAll() {
		open();
		popup(screen, R.id.btnOverflow, "Expand/Collapse All");
		assertEquals("[Alpha, Alpha one, Alpha two, Bravo, Charlie]", titles().toString());
		popup(screen, R.id.btnOverflow, "Expand/Collapse All");
		assertEquals("[Alpha, Bravo, Charlie]", titles().toString());
	}

	@Test
	public void t16_tappingARowShowsItsNotesOrOpensTheEditor() {
		open();
		View alpha = row(0);
		((ViewGroup) alpha).getChildAt(0).performClick();
		View toolbar = alpha.findViewById(R.id.toolbar);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		assertEquals("Alpha notes", ((TextView) toolbar.findViewById(R.id.notes)).getText().toString());
		toolbar.findViewById(R.id.bEdit).performClick();
		assertEquals("a", shadowOf(screen).getNextStartedActivity().getStringExtra("id"));

		((ViewGroup) row(1)).getChildAt(0).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(ItemEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals("b", edit.getStringExtra("id"));
	}

	@Test
	public void t16_aTaskShowsAndWritesItsOwnNotesOnly() throws Exception {
		// Only the subtask has a description, so the parent's editor must not pick up the nested
		// one.
		file = writeList("notes.tsk", "<task id=\"p\" subject=\"Parent\"><task id=\"q\" subject=\"Child\">"
				+ "<description>child notes</description></task></task>");
		open();
		((ViewGroup) row(0)).getChildAt(0).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals("p", started.getStringExtra("id"));
		ActivityController<ItemEdit> edit = editor(started);
		TextView notes = (TextView) edit.get().findViewById(R.id.body);
		assertEquals("", notes.getText().toString());
		notes.setText("own notes");
		leave(edit, started);
		save();
		String saved = read(file).replaceAll("\\s+<", "<");
		// The parent's new description must come before its subtask element while the child's
		// notes stay as they were.
		assertTrue(saved, saved.matches("(?s).*subject=\"Parent\"[^>]*><description>own notes</description><task.*"
				+ "<description>child notes</description>.*"));
	}

	@Test
	public void t17_shareSendsTheListFile() {
		open();
		popup(screen, R.id.btnOverflow, "Share");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// Share starts a chooser whose wrapped send intent carries the list file's Uri as the
		// stream.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void t18_addToCalendarHandsTheTaskToTheCalendar() throws Exception {
		open();
		longPress(screen, 2, "Add to Calendar");
		Intent event = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals("Charlie", event.getStringExtra("title"));
		// Expected begin and end are parsed back from the formatted text, so they are Charlie's
		// due time cut to whole seconds; both must equal it.
		long due = SDF.parse(at(now + 3600000L)).getTime();
		assertEquals(due, event.getLongExtra("beginTime", 0));
		assertEquals(due, event.getLongExtra("endTime", 0));
		assertEquals("Call at noon", event.getStringExtra("description"));
	}

	@Test
	public void t19_titlesGoToMinimalisticTextAndZooperVariables() {
		open();
		popup(screen, R.id.btnOverflow, "Minimalistic Text");
		type(latestAlert(), "todo");
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		// Only the last broadcast is checked. The first format names the variable and gives each
		// root title followed by a colon on its own line.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent minimal = sent.get(sent.size() - 1);
		assertEquals("todo", minimal.getStringExtra("de.devmil.minimaltext.locale.extras.VAR_NAME"));
		assertEquals("Alpha:\nBravo:\nCharlie:\n", minimal.getStringExtra("de.devmil.minimaltext.locale.extras.VAR_TEXT"));

		popup(screen, R.id.btnOverflow, "Zooper Widget");
		type(latestAlert(), "todo");
		pressButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		sent = shadowOf(app).getBroadcastIntents();
		Bundle zooper = sent.get(sent.size() - 1).getBundleExtra("org.zooper.zw.tasker.var.extra.BUNDLE");
		// The second format starts with the file name and a colon, then gives one title per line.
		assertEquals("home.tsk:\nAlpha\nBravo\nCharlie\n", zooper.getString("org.zooper.zw.tasker.var.extra.STRING_TEXT"));
	}

	@Test
	public void t20_backupNowKeepsTheNewestFiveBackups() throws Exception {
		// Five backups of home.tsk already exist, named in date order; the newest five must remain
		// after one more is made.
		for (int i = 1; i <= 5; i++)
			writeList("home.2020010" + i + "-000000.tsk.bak", "");
		// A list whose name merely ends in home.tsk must not be taken for one of home's backups.
		writeList("athome.tsk", "");
		open();
		popup(screen, R.id.btnOverflow, "Backup now");
		List<String> backups = new ArrayList<String>();
		for (String name : dir.list())
			if (name.endsWith(".tsk.bak"))
				backups.add(name);
		assertEquals(5, backups.size());
		// The oldest-named backup is the one expected to be removed.
		assertFalse(backups.contains("home.20200101-000000.tsk.bak"));
		assertTrue(new File(dir, "athome.tsk").exists());
	}

	@Test
	public void t21_leavingWithChangesSavesAndRefreshesTheWidgets() throws Exception {
		// A widget is registered so the save has an id to refresh.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget_layout);
		open();
		longPress(screen, 1, "Delete");
		// Services started before the save are cleared, so the next started service is the one the
		// save caused.
		shadowOf(app).clearStartedServices();
		save();
		assertFalse(read(file).contains("Bravo"));
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(WidgetService.class.getName(), refresh.getComponent().getClassName());
		// The refresh goes to WidgetService with the registered widget as the first id.
		assertEquals(widget, refresh.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
	}

	@Test
	public void t22_settingsFromTheOverflowAreReadOnReturn() {
		open();
		popup(screen, R.id.btnOverflow, "Settings");
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		// No fields_key is set in this test, and the info line is expected empty.
		assertEquals("", ((TextView) row(0).findViewById(R.id.info)).getText().toString());
		prefs().edit().putString("fields_key", "Priority").commit();
		// The setting changes while Settings is open; delivering its result makes the screen read
		// it again, so the info line then shows the priority.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals("*5 ", ((TextView) row(0).findViewById(R.id.info)).getText().toString());

		popup(screen, R.id.btnOverflow, "Help");
		// Help shows the helplist text as an alert message.
		assertEquals(screen.getString(R.string.helplist), alertMessage().toString());
	}
}
