/*
 * Shows a dialog-styled summary of one task file. The path in the intent's data names the file,
 * its XML is scanned for task elements, and their subjects fill the lists. Unfinished tasks due by
 * tonight come first, followed by unfinished tasks planned to start by tonight if the widget's
 * start flag is on. Tasks completed today are listed separately, struck through, if the compl flag
 * is on. The flags come from the same prefs keys that WidgetConfigTask writes, and the edit button
 * opens hgTaskList for the same file and widget id.
 */
package com.talvoBex;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WidgetDialog extends Activity {
	private String todos = "";
	private String tododone = "";
	/**
	 * Shared static format used to parse the task date attributes; its time zone is reset to the
	 * device default on each onCreate.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.widget_dialog);
		TimeZone tz = TimeZone.getDefault();
		sdf.setTimeZone(tz);
		
		Intent intent = getIntent();
		Uri data = null;
		String name = "";
		String dataname = "";
		if (intent != null) {
			data = intent.getData();
		}

		if (data != null) {
			// Becomes the title without its extension: "Home.tsk" gives "Home", while ".tsk" stays
			// as is because its only dot is at index 0.
			name = data.getLastPathSegment();
			
			dataname = data.getPath();
			
			populate(data.getPath());
		}

		TextView todoView = (TextView)findViewById(R.id.wtodo);
		TextView doneView = (TextView)findViewById(R.id.wdone);

		TextView titleView = (TextView)findViewById(R.id.wtitle);
		if (name != null && name.lastIndexOf(".") > 0)
			name = name.substring(0, name.lastIndexOf("."));
		titleView.setText(name);

		todoView.setText(todos);
		// ORs in strike-through and keeps the existing paint flags.
		doneView.setPaintFlags(doneView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		doneView.setText(tododone);

		Button b = (Button)findViewById(R.id.w_dismiss_btn);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				WidgetDialog.this.finish();
			}
		});

		final String fname = dataname;
		Button be = (Button)findViewById(R.id.w_edit_btn);
		be.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), hgTaskList.class);
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
				}
				// Passes the file path on as the data of a widget URI.
				i.setData(Uri.withAppendedPath(Uri.parse("xxx://widget/"), fname));
				startActivity(i);
			}
		});
	}


	private void populate(String dataname) {
		StringBuilder dueTasks = new StringBuilder();
		StringBuilder doneTasks = new StringBuilder();
		StringBuilder startedTasks = new StringBuilder();
		// Stays 0 without extras, so the flags are then read from compl_0 and start_0.
		int appWidgetId = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		}
		WidgetConfigTask.prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

		String compl = WidgetConfigTask.prefs.getString("compl_" + appWidgetId, "");
		String start = WidgetConfigTask.prefs.getString("start_" + appWidgetId, "");


		File file = new File(dataname);
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			try {
				// Turns off external entities; a parser that rejects these features still parses
				// the file.
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(file);

			XPath xPath = XPathFactory.newInstance().newXPath();
			// Matches task elements at any depth, so subtasks are listed too.
			String reviewExpression = "//task";
			NodeList nodes = (NodeList)xPath.compile(reviewExpression).evaluate(
					document, XPathConstants.NODESET);
			if (nodes != null && nodes.getLength() > 0) {

				int end = nodes.getLength();
				Element node = null;
				for (int i = 0; i < end; i++) {
					node = (Element)nodes.item(i);


					// Today's window runs from local midnight (todayMorning) to the next midnight
					// (tomorrowMorning). It is recomputed for each task.
					Calendar c = new GregorianCalendar();
					c.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					Date todayMorning = c.getTime();
					String subject = node.getAttribute("subject");

					String per = node.getAttribute("percentageComplete");

					c.add(Calendar.DATE, 1);//get next day
					Date tomorrowMorning = c.getTime();

					// The completion window is strict on both ends, so a completion at exactly
					// midnight is left out.
					if ((node.hasAttribute("completiondate")) && compl.contentEquals("true")) {
						String compDate = node.getAttribute("completiondate");
						Date tt = sdf.parse(compDate);
						if (todayMorning.getTime() < tt.getTime() && tt.getTime() < tomorrowMorning.getTime()) {
							doneTasks.append(subject);
							doneTasks.append("\n");
						}
					}

					if (node.hasAttribute("duedate") ) {

						String dueDate = node.getAttribute("duedate");
						Date tt = sdf.parse(dueDate);
						// There is no lower bound, so overdue tasks are listed as well.
						if (tt.getTime() < tomorrowMorning.getTime()) {
							// A missing percentage counts as 0 and a non-numeric one is logged and
							// also counts as 0; "50" is listed, "100" is not.
							int num = 0;
							try {
								if (!per.contentEquals(""))
									num = Integer.parseInt(per);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							if (num < 100) {
								dueTasks.append("-");
								dueTasks.append(subject);
								dueTasks.append("\n");
							}
						}
						else if ((start.contentEquals("true")) && (node.hasAttribute("plannedstartdate")) ) {
							// Reached only for a due date at or after next midnight. A non-numeric
							// percentage here throws to the outer catch, which ends the scan and
							// keeps the lists built so far.
							String startDate = node.getAttribute("plannedstartdate");
							tt = sdf.parse(startDate);
							if (tt.getTime() < tomorrowMorning.getTime() && (per == null || per.length() == 0 || Integer.parseInt(per) < 100)) {
								startedTasks.append("-");
								startedTasks.append(subject);
								startedTasks.append("\n");
							}

						}	
					}
					else if ((start.contentEquals("true")) && (node.hasAttribute("plannedstartdate")) ) { 
						// Tasks with no due date are listed here only by their planned start.
						String startDate = node.getAttribute("plannedstartdate");
						Date tt = sdf.parse(startDate);

						// As on the due path, a missing percentage counts as 0.
						if (tt.getTime() < tomorrowMorning.getTime()) {
							if (per == null || per.length() == 0 || Integer.parseInt(per) < 100) {
								startedTasks.append("-");
								startedTasks.append(subject);
								startedTasks.append("\n");
							}
						}
					}


				}// close for loop
			} // close if


		}
		catch (Exception ex) {
			// Any XML, date or file failure is only logged; whatever the lists hold at that point
			// is still shown.
			ex.printStackTrace();
		}
		// Started tasks follow the due tasks in one string.
		todos = dueTasks.append(startedTasks).toString();
		tododone = doneTasks.toString();

	}
}
