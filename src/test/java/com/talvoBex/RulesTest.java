/*
 * Tests XmlFile's work on a list file without screens. It covers reading tasks into hgTaskList's
 * static node lists and writing new and edited tasks, recurrences, copies and moves. It also
 * covers moving a recurring task's dates when it is completed, the status colour, and the order
 * each comparator gives. load() points hgTaskList's DATABASE_DIR and DATABASE_NAME at a freshly
 * written r.tsk, then builds and reads its document. saved() writes the document back and strips
 * whitespace before tags so that regexes can match the XML as one line.
 */
package com.talvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: XmlFile's reading and writing, status colours and the comparators. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {
	/**
	 * One clock reading shared by the status-colour dates, so their offsets are exact relative to
	 * one another.
	 */
	private final long now = System.currentTimeMillis();

	private void load(String tasks) throws Exception {
		writeList("r.tsk", tasks);
		hgTaskList.DATABASE_DIR = dir.getPath();
		hgTaskList.DATABASE_NAME = "r.tsk";
		// createDomDoc runs before readDom, and the later XmlFile calls in each test work on what
		// these two load.
		XmlFile.createDomDoc(dir.getPath(), "r.tsk");
		XmlFile.readDom(dir.getPath(), "r.tsk");
	}

	private String saved() throws Exception {
		XmlFile.saveDoc(dir.getPath(), "r.tsk");
		return read(new File(dir, "r.tsk")).replaceAll("\\s+<", "<");
	}

	private static TreeNode node(String id) {
		// A linear search over all nodes, collapsed ones included; it returns null when no id
		// matches.
		for (TreeNode n : hgTaskList.mAllTreeNodes)
			if (n.getId().equals(id))
				return n;
		return null;
	}

	@Test
	public void readsSubtasksNotesCategoriesAndRecurrence() throws Exception {
		load("<task id=\"p\" subject=\"Parent\"><description>some notes</description>"
				+ "<task id=\"c\" subject=\"Child\" priority=\"4\"><task id=\"g\" subject=\"Grandchild\"/></task>"
				+ "<recurrence unit=\"weekly\" amount=\"2\" max=\"5\"/></task><task id=\"q\" subject=\"Other\"/>"
				+ "<category subject=\"work\" categorizables=\"c q\"/><category subject=\"home\" categorizables=\"c\"/>");
		assertEquals(4, hgTaskList.mAllTreeNodes.size());
		// Only the top-level p and q are visible, while p's descendants are loaded but not shown.
		assertEquals(2, hgTaskList.mVisibleTreeNodes.size());
		assertTrue(node("p").isMhasChild());
		assertEquals("p", node("c").getParent());
		assertEquals(1, node("c").getLevel());
		assertEquals(2, node("g").getLevel());
		assertTrue(node("g").isMhasParent());
		// A task's categories are joined in the order they appear in the file, work before home,
		// while readCategories returns the names sorted.
		assertEquals("work, home", node("c").getCat());
		assertEquals("some notes", XmlFile.getNotes("p"));
		assertNull(XmlFile.getNotes("q"));
		Recurrence recur = XmlFile.getRecurrence("p");
		assertEquals("weekly", recur.getUnit());
		assertEquals("5", recur.getMax());
		// An absent recurrence attribute reads as an empty string, while a task with no recurrence
		// gives null.
		assertEquals("", recur.getSameWeekday());
		assertNull(XmlFile.getRecurrence("q"));
		assertEquals("[home, work]", XmlFile.readCategories().toString());
	}

	@Test
	public void pastingACopyUnderATaskAboveItMakesOneCopy() throws Exception {
		load("<task id=\"p\" subject=\"Parent\"/><task id=\"c\" subject=\"Copied\"/>");
		// Run aside, so that a paste which never ends fails the test instead of stalling the run.
		Thread paste = new Thread(new Runnable() {
			public void run() {
				XmlFile.pasteTask("copy", "c", "p");
			}
		});
		// A daemon thread cannot keep the test JVM alive if the paste never returns.
		paste.setDaemon(true);
		paste.start();
		paste.join(10000);
		assertFalse(paste.isAlive());
		// The two matches are the original task and exactly one copy.
		assertEquals(2, saved().split("subject=\"Copied\"").length - 1);
	}

	@Test
	public void writesNewTasksEditsAndRecurrences() throws Exception {
		load("<task id=\"p\" subject=\"Parent\" duedate=\"2026-01-01 10:00:00\"/><category subject=\"home\" categorizables=\"p\"/>");
		// insertNode returns the new task's id. Under parent p, Sub is shown right after Parent,
		// and its date is saved as duedate.
		String id = XmlFile.insertNode(0, "p", "Sub", "3", "2026-02-01 09:00:00", null, 0, "sub notes", "home", false, null, "grey");
		assertEquals("[Parent, Sub]", Arrays.asList(hgTaskList.mVisibleTreeNodes.get(0).getOutlineTitle(),
				hgTaskList.mVisibleTreeNodes.get(1).getOutlineTitle()).toString());
		// Editing p gives it status 1 and the planned start, and the expected tag has no duedate,
		// so the old due date is dropped.
		XmlFile.editNode("p", "Parent 2", "1", "", "2026-03-01 08:00:00", 50, "", "", false, null);
		XmlFile.saveRecur(id, new Recurrence("daily", "", "", "False", "", ""));
		String xml = saved();
		// The regex relies on attributes written in alphabetical order and on the recurrence
		// element coming before the description.
		assertTrue(xml, xml.matches("(?s).*<task id=\"p\" modificationDateTime=\"[^\"]+\" percentageComplete=\"50\" plannedstartdate=\"2026-03-01 08:00:00\" priority=\"1\" status=\"1\" subject=\"Parent 2\"><task[^>]*duedate=\"2026-02-01 09:00:00\"[^>]*subject=\"Sub\"><recurrence recurBasedOnCompletion=\"False\" unit=\"daily\"/><description>sub notes</description></task></task>.*"));
		assertTrue(xml, xml.contains("categorizables=\" " + id + "\"")); // Sub joined home, Parent left it

		XmlFile.editRecur(id, new Recurrence("monthly", "3", "", "", "True", ""));
		// Task p has no recurrence, and the test goes on only if this call returns normally.
		XmlFile.deleteRecur("p");
		assertEquals("monthly", XmlFile.getRecurrence(id).getUnit());
		assertEquals("True", XmlFile.getRecurrence(id).getSameWeekday());
		// After deleteRecur the recurrence reads as null again.
		XmlFile.deleteRecur(id);
		assertNull(XmlFile.getRecurrence(id));
	}

	private String reuse(String dates, String recurrence) throws Exception {
		// Each call loads a fresh one-task file, completes the task once through complRecurReuse
		// and returns the tag of task r.
		load("<task id=\"r\" subject=\"R\" percentageComplete=\"0\" " + dates + ">" + recurrence + "</task>");
		XmlFile.complRecurReuse("r", XmlFile.getRecurrence("r"));
		return tag(saved(), "r");
	}

	@Test
	public void completingARecurringTaskMovesItsDates() throws Exception {
		// Weekly with amount 2 moves 2026-05-01 by 14 days to 05-15, and monthly from January 31
		// clamps to February 28.
		assertTrue(reuse("duedate=\"2026-05-01 10:00:00\"", "<recurrence unit=\"weekly\" amount=\"2\"/>")
				.contains("duedate=\"2026-05-15 10:00:00\""));
		assertTrue(reuse("duedate=\"2026-01-31 10:00:00\"", "<recurrence unit=\"monthly\"/>")
				.contains("duedate=\"2026-02-28 10:00:00\""));
		// 2026-05-05 is the first Tuesday of May, and with sameWeekday the next date must be a
		// Tuesday in June.
		String weekday = reuse("duedate=\"2026-05-05 10:00:00\"", "<recurrence unit=\"monthly\" sameWeekday=\"True\"/>");
		Calendar moved = Calendar.getInstance();
		moved.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(weekday.replaceAll(".*duedate=\"([^\"]+)\".*", "$1")));
		assertEquals(Calendar.JUNE, moved.get(Calendar.MONTH));
		assertEquals(Calendar.TUESDAY, moved.get(Calendar.DAY_OF_WEEK));
		// Yearly moves both dates by one year, which keeps the two-day gap, and sets count to 1.
		String both = reuse("plannedstartdate=\"2026-05-01 08:00:00\" duedate=\"2026-05-03 08:00:00\"",
				"<recurrence unit=\"yearly\" recurBasedOnCompletion=\"False\"/>");
		assertTrue(both, both.contains("plannedstartdate=\"2027-05-01 08:00:00\"") && both.contains("duedate=\"2027-05-03 08:00:00\"")
				&& both.contains("count=\"1\""));
	}

	@Test
	public void completionBasedRecurrenceCountsFromNowAndMaxEndsIt() throws Exception {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// Completion-based daily recurrence counts from now, so the new due date must fall on
		// tomorrow; only the yyyy-MM-dd part is compared.
		String day = TaskListTest.at(tomorrow.getTimeInMillis()).substring(0, 10);
		assertTrue(reuse("duedate=\"2026-05-01 10:00:00\"", "<recurrence unit=\"daily\" recurBasedOnCompletion=\"True\"/>")
				.contains("duedate=\"" + day));

		// A count of 2 with max 3 makes this completion the last one: the task is marked done with
		// a completion date and keeps its due date.
		String ended = reuse("count=\"2\" duedate=\"2026-05-01 10:00:00\"", "<recurrence unit=\"daily\" max=\"3\"/>");
		assertTrue(ended, ended.contains("percentageComplete=\"100\"") && ended.contains("completiondate=")
				&& ended.contains("duedate=\"2026-05-01 10:00:00\""));
	}

	@Test
	public void copyAndMoveTasks() throws Exception {
		load("<task id=\"a\" subject=\"A\"><task id=\"a1\" subject=\"A1\"/></task><task id=\"b\" subject=\"B\"/><task id=\"c\" subject=\"C\"/>");
		// The copy gets new 36-character ids for the task and for its child.
		XmlFile.pasteTask("copy", "a", "c");
		String xml = saved();
		assertTrue(xml, xml.matches("(?s).*<task id=\"c\" subject=\"C\"><task id=\"[0-9a-f-]{36}\" subject=\"A\"><task id=\"[0-9a-f-]{36}\" subject=\"A1\"/></task></task>.*"));
		XmlFile.move("c", "b", 2); // b first inside c
		XmlFile.move("a", "c", 0); // c right after a
		xml = saved();
		assertTrue(xml, xml.matches("(?s)<\\?xml[^>]*><tasks><task id=\"a\"[^>]*><task id=\"a1\"[^>]*/></task><task id=\"c\" subject=\"C\"><task id=\"b\".*"));
		// Cutting b to parent 0 moves it to the top level, after the other tasks. Deleting c then
		// also removes the copies inside it.
		XmlFile.pasteTask("cut", "b", "0");
		XmlFile.deleteNode("c");
		xml = saved().trim();
		assertFalse(xml, xml.contains("subject=\"C\""));
		assertTrue(xml, xml.endsWith("<task id=\"b\" subject=\"B\"/></tasks>"));
	}

	@Test
	public void statusColourFollowsTheDates() {
		String past = TaskListTest.at(now - 3600000L);
		String soon = TaskListTest.at(now + 3600000L);
		String later = TaskListTest.at(now + 3 * 86400000L);
		// Only the arguments change across these lines. All three past gives red, a third date
		// three days ahead gives blue, and a null second date with it gives purple. With a later
		// first date, a third date an hour ahead gives orange and one three days ahead gives grey.
		assertEquals("red", XmlFile.getIconClr(past, past, past));
		assertEquals("blue", XmlFile.getIconClr(past, past, later));
		assertEquals("purple", XmlFile.getIconClr(past, null, later));
		assertEquals("orange", XmlFile.getIconClr(later, "", soon));
		assertEquals("grey", XmlFile.getIconClr(later, null, later));
		assertEquals("grey", XmlFile.getIconClr(null, null, null));
		// A malformed start date ends the parsing, so the later dates count as absent.
		assertEquals("grey", XmlFile.getIconClr("soon", past, past));
	}

	private static TreeNode task(String title, String prio, String due, String start, int done, String cat, String status) {
		// The title doubles as the id, and the other positional values are fixed so that only the
		// sorted fields differ.
		return new TreeNode(title, title, false, false, "0", 0, false, done, due, start, prio, "", cat, status, false, false, "", "grey");
	}

	private static String order(List<TreeNode> nodes, Comparator<TreeNode> comparator) {
		// Sorts a copy, so the fixed-size list from Arrays.asList keeps its given order for the
		// next comparator.
		List<TreeNode> sorted = new ArrayList<TreeNode>(nodes);
		Collections.sort(sorted, comparator);
		StringBuilder titles = new StringBuilder();
		for (TreeNode n : sorted)
			titles.append(n.getOutlineTitle());
		return titles.toString();
	}

	@Test
	public void comparatorsOrderTasks() {
		TreeNode a = task("a", "10", "2026-03-01 00:00:00", "", 100, null, "2");
		TreeNode b = task("B", "", "", "2026-01-01 00:00:00", 0, "work", null);
		TreeNode c = task("c", "9", "2026-02-01 00:00:00", "1999-12-01 00:00:00", 50, "Home", "1");
		List<TreeNode> all = Arrays.asList(a, b, c);
		// Titles ignore case, since case-sensitive order would put B first. The other comparators
		// put the empty value first and then go up: priority 9 before 10 (compared as numbers,
		// since as text 10 comes first), February before March, 0 before 50 before 100, Home
		// before work, and status 1 before 2.
		assertEquals("aBc", order(all, new TitleComparator()));
		assertEquals("Bca", order(all, new PrioComparator()));
		assertEquals("Bca", order(all, new DueDateComparator()));
		assertEquals("acB", order(all, new StartDateComparator()));
		assertEquals("Bca", order(all, new DoneComparator()));
		assertEquals("acB", order(all, new CategoryComparator()));
		// A null category reads back as an empty string, which is why task a sorts first by
		// category.
		assertEquals("", a.getCat());
		assertEquals("Bca", order(all, new StatusComparator()));
		assertEquals("aBc", order(all, null)); // unsorted keeps the read order
		// Different titles never compare as equal.
		assertNotEquals(0, new TitleComparator().compare(a, b));
	}
}
