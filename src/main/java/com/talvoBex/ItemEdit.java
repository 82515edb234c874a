/*
 * Editor screen for one task. It loads a node's title, notes, priority, percent done, categories,
 * three dates, recurrence and alarm from hgTaskList.mVisibleTreeNodes, XmlFile and the Data alarm
 * table, and saveState writes them back whenever the activity pauses. onCreate picks a mode from
 * the "type" extra and wires the buttons. Pickers report through dateBtn and timeBtn into dateSet
 * and timeSet, which fill four GregorianCalendar fields. calClick holds off the write while
 * CalendarPick or RecurPick is open, and Discard runs resetItems, whose reset flag stops onPause
 * from saving at all.
 */
package com.talvoBex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ItemEdit extends Activity {

	private EditText mTitleText;
	private EditText mNotesText;
	private EditText etPrio;
	private CheckBox mComplete;
	private Button mDueDateButton;
	private Button mDueTimeButton;
	private Button mPlanStartDateButton;
	private Button mPlanStartTimeButton;
	private Button mStartActualButton;
	private Button mActStartTimeButton;
	private Button mRecur;
	private Button mCategoryButton;
	private TextView tvPercent;
	private Long mRowId = null;
	/**
	 * Row id of this task's entry in the Data alarm table, or null when none is stored.
	 * populateFields reads it, and saveState fills it from createAlarm. Its int value is also the
	 * PendingIntent request code in both setAlarm and the cancel path in onCheckboxClicked, so the
	 * two refer to the same broadcast.
	 */
	private Long mAlarmId = null;
	/**
	 * Parent under which insertNode puts a new task and where doRecur's copy goes. saveState turns
	 * null or empty into "0", the value the newParent mode uses.
	 */
	private String mParentId = "";
	/**
	 * XmlFile id of the task, empty for a new one. saveState stores the id returned by insertNode
	 * here, so later pauses call editNode on the same node rather than inserting it again.
	 */
	private String id = "";
	/**
	 * Index into hgTaskList.mVisibleTreeNodes: the task being edited, or the position passed to
	 * insertNode. doRecur also uses it.
	 */
	private int listpos = 0;
	/**
	 * Which date a picker result lands in: 0 due, 1 planned start, 2 alarm, 3 actual start.
	 * Buttons set it before opening a picker, and dateSet and onCreateDialog read it.
	 */
	private int dateBtn = 0;
	/**
	 * Same codes as dateBtn, read by timeSet and by the time dialog's message.
	 */
	private int timeBtn = 0;
	/**
	 * Set to 1 while CalendarPick or RecurPick is in front; saveState writes nothing to XmlFile or
	 * the alarm table unless it is 0.
	 */
	private int calClick = 0;
	/**
	 * Mirrors the seek bar, from 0 to 100. saveState stores it and picks the "green" icon colour
	 * at exactly 100.
	 */
	private int percDone = 0;
	private SeekBar sk;
	private static final int ACTIVITY_CAL = 0;
	/**
	 * True shows the built-in DatePickerDialog; false starts CalendarPick for a result instead.
	 */
	public static boolean datePicker;
	/**
	 * Dialog ids for showDialog. TIME_DIALOG_ID and ACTIVITY_RECUR share the value 2 without
	 * clashing, since one is a dialog id and the other a request code.
	 */
	private static final int DATE_DIALOG_ID = 1;
	private static final int TIME_DIALOG_ID = 2;
	private static final int ACTIVITY_RECUR = 2;
	// Storage format for task dates
	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd' 'HH:mm:ss");
	/**
	 * The s-prefixed fields snapshot what populateFields loaded, or the shared text, so resetItems
	 * can put it back on Discard. sRecur also tells saveState whether to edit, add or delete the
	 * stored recurrence.
	 */
	private String sTitle = "";
	private String sNotes = null;
	private Recurrence sRecur = null;
	/**
	 * Working recurrence, static and shared. After RecurPick returns OK, its unit becomes the
	 * button label. A cancel puts back sRecur, and onDestroy sets it to null so it does not carry
	 * over to the next editor.
	 */
	public static Recurrence recur = null;
	private int sPercDone;
	private String sPrio;
	private String sDueDate;
	private String sDueTime;
	private String sComplDue;
	private String complDueDate;
	private String sCat;
	private LinearLayout llDates;
	/**
	 * Picked date-times. The date and time pickers each change only their own fields, so picking a
	 * date keeps an earlier time and the reverse. saveState formats the whole value with sdf.
	 */
	private GregorianCalendar mDueTime, mAlarmTime, mPlanStarTime, mActStarTime;
	private String sPlanStartDate, sPlanStartTime, sActStartDate, sActStartTime;
	private Long sAlarm;
	/**
	 * Set to 1 by resetItems. From then on onPause skips saveState, and onDestroy adds nothing to
	 * hgTaskList.changes.
	 */
	private int reset = 0;
	/**
	 * Counts the pauses that ran through onPause with reset at 0; onDestroy adds it to
	 * hgTaskList.changes.
	 */
	private int editChanges = 0;
	private DateFormat df, dt;
	/**
	 * Helper for the alarm table, created in populateFields or, for a new task, lazily in
	 * saveState. Any non-null mAlarmId comes from one of those two paths, so the unticking path in
	 * onCheckboxClicked finds the helper set.
	 */
	private Data mDbHelper = null;
	private CheckBox mAlarm;
	private Button mAlarmDateBtn;
	private Button mAlarmTimeBtn;
	private String type = "";
    /**
     * Together with calClick being 0, gates the write in saveState.
     */
    private Boolean save = true;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// df and dt format dates and times for button labels in the user's locale, while sdf is
		// the storage format. All three get the default zone, so a value parsed with one and shown
		// with another keeps the same wall-clock time.
		df = android.text.format.DateFormat.getDateFormat(this);
		dt = android.text.format.DateFormat.getTimeFormat(this);
		TimeZone tz = TimeZone.getDefault();
		df.setTimeZone(tz);
		dt.setTimeZone(tz);
		sdf.setTimeZone(tz);
		mAlarmTime = new GregorianCalendar();
		mDueTime = new GregorianCalendar();
		mActStarTime = new GregorianCalendar();
		mPlanStarTime = new GregorianCalendar();

		// setTheme has to come before any views are created, so getPrefs runs before
		// super.onCreate and setContentView.
		try {
			getPrefs();
		} catch (Exception e1) {
			Toast.makeText(this, "Preferences could not be read", Toast.LENGTH_LONG).show();
			e1.printStackTrace();
		}
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.edit);
		} catch (Exception e1) {
			Toast.makeText(this, "Error loading layout", Toast.LENGTH_LONG).show();
			e1.printStackTrace();
		}

		try {
			mTitleText = (EditText) findViewById(R.id.ititle);
			mNotesText = (EditText) findViewById(R.id.body);
			mComplete = (CheckBox) findViewById(R.id.installed);
			mRecur = (Button) findViewById(R.id.recur);
			mAlarm = (CheckBox) findViewById(R.id.alarmChk);
			mAlarmDateBtn = (Button) findViewById(R.id.alarmDtBtn);
			mAlarmTimeBtn = (Button) findViewById(R.id.alarmTimeBtn);
			mDueTimeButton = (Button) findViewById(R.id.dueTimebtn);
			mActStartTimeButton = (Button) findViewById(R.id.actStartTimeBtn);
			mPlanStartTimeButton = (Button) findViewById(R.id.startTimebtn);
			mCategoryButton = (Button) findViewById(R.id.catbtn);
			mDueDateButton = (Button) findViewById(R.id.dueDatebtn);
			mPlanStartDateButton = (Button) findViewById(R.id.startDatebtn);
			mStartActualButton = (Button) findViewById(R.id.startActualbtn);
			etPrio = (EditText) findViewById(R.id.etPrio);
			tvPercent = (TextView) findViewById(R.id.percDone);
			sk = (SeekBar) findViewById(R.id.seekbar);
			llDates = (LinearLayout) findViewById(R.id.dates);

			// The date section starts collapsed; toggle_dates slides it open.
			llDates.setVisibility(View.GONE);

		} catch (Exception e) {
			Toast.makeText(this, "Error loading layout items", Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		Bundle extras = null;
		try {
			extras = getIntent().getExtras();
			if (extras != null) {
				type = extras.getString("type");

			}
		} catch (Exception e) {
			Toast.makeText(this, "Error getting extras", Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}

		// The "type" extra picks the mode. Without it nothing is preloaded, listpos stays 0 and
		// mParentId stays empty, which saveState later turns into "0".
		if (type != null) {
			if (type.contentEquals("edit")) {
				if (extras != null) {
					// populateFields reads the node at listpos, so the position must index
					// mVisibleTreeNodes.
					id = extras.getString("id");
					listpos = extras.getInt("position");
					// A copy made by doRecur goes under the same parent as the task.
					mParentId = hgTaskList.mVisibleTreeNodes.get(listpos).getParent();
					populateFields();
				}

			} else if (type.contentEquals("newParent")) {
				mRowId = null;
				mParentId = "0";

			} else if (type.contentEquals("newChild")) {
				// mParentId keeps its empty default when no "parent" extra is given, and saveState
				// then inserts with "0".
				extras = getIntent().getExtras();
				listpos = extras.getInt("position");
				mRowId = null;
				if (extras.getString("parent") != null) {

					mParentId = extras.getString("parent");
				}

			} else if (type.contentEquals("share")) {
				// Shared text is split at the first newline: "Buy milk\n2 litres" gives the title
				// "Buy milk" and the notes "2 litres". The split text is copied into sTitle and
				// sNotes through this., because a local sTitle shadows the field, so Discard shows
				// it again.
				if (extras != null) {
					String sTitle = extras.getString("title");
					if (sTitle.length() > 0) {
						if (sTitle.contains("\n")) {
							mTitleText.setText(sTitle.substring(0,
									sTitle.indexOf('\n')));
							mNotesText.setText(sTitle.substring(sTitle
									.indexOf('\n') + 1));
						} else {
							mTitleText.setText(sTitle);
						}
						if (mTitleText.getText() != null) {
							this.sTitle = mTitleText.getText().toString();
							if (mNotesText.getText() != null) {
								this.sNotes = mNotesText.getText().toString();
							}
						}
					}
				}
			}

		}

		// Confirm only finishes the activity; the actual write happens in onPause through
		// saveState. An empty title asks first, and "No" leaves the editor open with nothing
		// saved.
		Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mTitleText.getText().toString().contentEquals("")) {
					new AlertDialog.Builder(ItemEdit.this)
					.setMessage("Are you sure you want to save the task without a title?")
					.setTitle("Save")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog,
										int whichButton) {

									save = true;
									setResult(RESULT_OK);
									finish();

								}

							})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
				
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		// resetItems runs first, so reset is 1 by the time finish leads to onPause, which then
		// skips saveState.
		Button discardButton = (Button) findViewById(R.id.discard);
		discardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				resetItems();
				setResult(RESULT_OK);
				finish();
			}
		});

		mRecur.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(view.getContext(), RecurPick.class);
				i.putExtra("id", id);
				// Marks a picker as open so the onPause that follows skips saveState.
				// onActivityResult clears it on any result, cancelled ones too.
				calClick = 1;
				startActivityForResult(i, ACTIVITY_RECUR);

			}
		});

		mDueDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				dateBtn = 0;
				if (datePicker) {
					showDialog(DATE_DIALOG_ID);
				} else {
					Intent i = new Intent(view.getContext(), CalendarPick.class);
					calClick = 1;
					startActivityForResult(i, ACTIVITY_CAL);

				}
			}
		});

		// A long press puts the placeholder back, and saveState stores no due date while the label
		// equals R.string.date. It returns false, leaving the event unconsumed.
		mDueDateButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				mDueDateButton.setText(R.string.date);
				return false;
			}
		});

		// Set up a listener for the Due Time button
		mDueTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				timeBtn = 0;
				showDialog(TIME_DIALOG_ID);
			}
		});

		// Only the label changes. mDueTime keeps its hour and minute, and saveState still stores
		// them whenever the due date label holds a date.
		mDueTimeButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {

				mDueTimeButton.setText(R.string.time);
				return false;
			}
		});

		// Planned start uses code 1. The actual start and alarm buttons below use 3 and 2,
		// matching the branches in dateSet and timeSet.
		mPlanStartDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				dateBtn = 1;
				if (datePicker) {
					showDialog(DATE_DIALOG_ID);
				} else {
					Intent i = new Intent(view.getContext(), CalendarPick.class);
					calClick = 1;
					startActivityForResult(i, ACTIVITY_CAL);

				}
			}
		});

		mPlanStartDateButton
				.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						mPlanStartDateButton.setText(R.string.date);
						return false;
					}
				});

		// Set up a listener for the Planned Start Time button
		mPlanStartTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				timeBtn = 1;
				showDialog(TIME_DIALOG_ID);
			}
		});

		mPlanStartTimeButton
				.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View view) {

						mPlanStartTimeButton.setText(R.string.time);
						return false;
					}
				});

		mStartActualButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dateBtn = 3;
				if (datePicker) {
					showDialog(DATE_DIALOG_ID);
				} else {

					Intent i = new Intent(view.getContext(), CalendarPick.class);
					calClick = 1;
					startActivityForResult(i, ACTIVITY_CAL);

				}

			}
		});

		mStartActualButton
				.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View view) {

						mStartActualButton.setText(R.string.date);
						return false;
					}
				});

		// Set up a listener for the Actual Start Time button
		mActStartTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				timeBtn = 3;
				showDialog(TIME_DIALOG_ID);
			}
		});

		mActStartTimeButton
				.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View view) {

						mActStartTimeButton.setText(R.string.time);
						return false;
					}
				});

		mAlarmDateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				dateBtn = 2;
				if (datePicker) {
					showDialog(DATE_DIALOG_ID);
				} else {
					Intent i = new Intent(view.getContext(), CalendarPick.class);
					calClick = 1;
					startActivityForResult(i, ACTIVITY_CAL);

				}

			}
		});

		mAlarmTimeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				timeBtn = 2;
				showDialog(TIME_DIALOG_ID);
			}
		});

		// Keeps percDone and the completion box in step: 100 ticks the box and anything lower
		// clears it. Setting the box here does not call doRecur, which is reached only from
		// onCheckboxClicked.
		sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {		

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				tvPercent.setText(getString(R.string.percDone)+": "+progress+"%");
				percDone = progress;
				if (percDone < 100) {
					mComplete.setChecked(false);
				} else {
					mComplete.setChecked(true);
				}

			}
		});

		mCategoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				buildCatList();
			}
		});

	}

	/**
	 * Click handler for the alarm and completion check boxes, told apart by view id.
	 */
	public void onCheckboxClicked(View view) {
		// Check which checkbox was clicked
		switch (view.getId()) {
		case R.id.alarmChk:
			// Ticking only shows the alarm buttons and a warning. Nothing is stored until
			// saveState finds both alarm labels set.
			if (mAlarm.isChecked()) {
				mAlarmDateBtn.setVisibility(View.VISIBLE);
				mAlarmTimeBtn.setVisibility(View.VISIBLE);
				
				//show dialog about incompatibility
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				 
				// set title
				alertDialogBuilder.setTitle("Warning!");
				 
				// set dialog message
				alertDialogBuilder
					.setMessage("Alarms do NOT currently work in later versions of Android due to new limitations on background services.")
					.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
						}
					});
					alertDialogBuilder.show();
			} else {
				// Unticking removes a stored alarm: its row is deleted and the scheduled broadcast
				// cancelled. The PendingIntent matches the one from setAlarm because the target
				// class and the request code mAlarmId are the same; extras play no part in that
				// match.
				if (mAlarmId != null) {
					mDbHelper.open();
					mDbHelper.deleteAlarm(mAlarmId);
					Intent i = new Intent(this, OnAlarmReceiver.class);
					i.putExtra("alarmId", mAlarmId);
					i.putExtra("cancel", "true");
					PendingIntent operation = PendingIntent.getBroadcast(
							this, mAlarmId.intValue(), i, 0);

					// Get the AlarmManager service
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					am.cancel(operation);
					// A later tick stores a new row.
					mAlarmId = null;

					mAlarmDateBtn.setVisibility(View.GONE);
					mAlarmTimeBtn.setVisibility(View.GONE);

					mDbHelper.close();
				}
			}
			 
			break;
		case R.id.installed:
			// setProgress(100) runs the seek bar listener, which ticks the box again. doRecur may
			// then set the progress back to 0.
			if (mComplete.isChecked()) {
				sk.setProgress(100);
				try {
					doRecur();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(
							hgTaskList.mCtx,
							"Please email me with information about this error: doRecur " + e.toString(), Toast.LENGTH_LONG)
							.show();

				}
			} else {
				sk.setProgress(0);
				// As the list's circle does, unticking also removes the completion date.
				if (this.id != null)
					XmlFile.chkAttr(this.id, 0);
			}
			break;
		}
	}

	/**
	 * Opens or closes the date section. When opening, the section is made visible before
	 * slide_down runs, so there is a shown view to animate.
	 */
	public void toggle_dates(View v) {
		if (llDates.isShown()) {

			Utilities.slide_up(this, llDates);
			llDates.setVisibility(View.GONE);
		} else {
			llDates.setVisibility(View.VISIBLE);
			Utilities.slide_down(this, llDates, -1);
		}
	}

	/**
	 * Runs when completion is ticked. getRecurBasedOnCompletion selects the path. "False" or null
	 * reuses the task with its dates moved on, and "True" copies it. Any other value asks the user
	 * which of the two to do.
	 */
	private void doRecur() {
		if (this.id != null) {
			// Check for recurrence and step or increment
			// due date for autocompletion
			final Recurrence tempRecur = XmlFile.getRecurrence(id);
			// Only a recurrence with a non-empty unit is acted on. Otherwise this task gets
			// chkAttr with 100; a new task has no id yet, so nothing in the file changes.
			if (tempRecur != null && tempRecur.getUnit().length() > 0) {
				String recurType = "False";
				if (tempRecur.getRecurBasedOnCompletion() != null) {
					recurType = tempRecur.getRecurBasedOnCompletion();
				}
				// After complRecurReuse moves the stored dates, the buttons and calendars are
				// reloaded from XmlFile. Without that, the next saveState would write the old
				// dates from the calendars back over the moved ones.
				if (recurType.contentEquals("False")) {
					// recur based on due dates
					sk.setProgress(0);
					mComplete.setChecked(false);
					try {
						XmlFile.complRecurReuse(this.id, tempRecur);
					} catch (ParseException e1) {
						e1.printStackTrace();
					}

					String dueDate = XmlFile.getDueDate(this.id);
					String planStartDate = XmlFile.getStartDate(this.id);
					if (dueDate != null) {
						Date d = null;
						try {
							d = sdf.parse(dueDate);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						String dateString = df.format(d);
						mDueDateButton.setText(dateString);
						mDueTime.setTimeInMillis(d.getTime());

					}
					if (planStartDate != null) {
						Date d = null;
						try {
							d = sdf.parse(planStartDate);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						String dateString = df.format(d);
						mPlanStartDateButton.setText(dateString);
						mPlanStarTime.setTimeInMillis(d.getTime());
						mStartActualButton.setText(this
								.getString(R.string.date));
						// A fresh calendar goes together with resetting the actual start label to
						// the placeholder; saveState reads mActStarTime only when that label holds
						// a date.
						mActStarTime = new GregorianCalendar();
					}

				} else if (recurType.contentEquals("True")) {
					// recur based on completion date
					if (hgTaskList.mVisibleTreeNodes
							.get(listpos).isMhasChild()) {
						// inform the user if child nodes exist
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								this);

						// set title
						alertDialogBuilder
								.setTitle(this.getString(R.string.info));

						// set dialog message
						alertDialogBuilder
								.setMessage(
										this.getString(R.string.has_childnodes_recur))
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										});

						alertDialogBuilder.show();
					} else {

						// copyRecur and insertToList both get mParentId, and then the node at
						// listpos gets chkAttr with 100.
						XmlFile.copyRecur(this.id,
								mParentId);
						XmlFile.insertToList(
								hgTaskList.mVisibleTreeNodes
										.get(listpos),
								listpos, this.mParentId);
						XmlFile.chkAttr(hgTaskList.mVisibleTreeNodes
								.get(listpos).getId(), 100);
					}
				} else {

					// The two buttons repeat the branches above. New task makes the copy as in
					// "True", and Reuse task moves the dates as in "False".
					new AlertDialog.Builder(ItemEdit.this)
							.setMessage("Reuse existing task or\n create new task?")

							.setPositiveButton("New task",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											if (hgTaskList.mVisibleTreeNodes
													.get(listpos).isMhasChild()) {
												// inform the user if child nodes exist
												AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
														ItemEdit.this);

												// set title
												alertDialogBuilder
														.setTitle(getString(R.string.info));

												// set dialog message												
												alertDialogBuilder
														.setMessage(
																getString(R.string.has_childnodes_recur))
														.setPositiveButton(
																getString(R.string.ok),
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int id) {
																	}
																});
												alertDialogBuilder.show();
											} else {

												XmlFile.copyRecur(
														id,
														mParentId);
												XmlFile.insertToList(
														hgTaskList.mVisibleTreeNodes
																.get(listpos),
														listpos,
														mParentId);
												XmlFile.chkAttr(
														id, 100);
											}
										}
									})
							.setNegativeButton("Reuse task",

							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {

									// Unlike the "False" branch, a moved due date here also resets
									// the actual start label and calendar.
									sk.setProgress(0);
									mComplete.setChecked(false);
									try {
										XmlFile.complRecurReuse(
												id, tempRecur);
									} catch (ParseException e1) {
										e1.printStackTrace();
									}

									String dueDate = XmlFile
											.getDueDate(id);
									String planStartDate = XmlFile
											.getStartDate(id);
									if (dueDate != null) {
										Date d = null;
										try {
											d = sdf.parse(dueDate);
										} catch (ParseException e) {
											e.printStackTrace();
										}
										String dateString = df.format(d);
										mDueDateButton
												.setText(dateString);
										mDueTime.setTimeInMillis(d
												.getTime());
										mStartActualButton
												.setText(getString(R.string.date));
										mActStarTime = new GregorianCalendar();
									}
									if (planStartDate != null) {
										Date d = null;
										try {
											d = sdf.parse(planStartDate);
										} catch (ParseException e) {
											e.printStackTrace();
										}
										String dateString = df.format(d);
										mPlanStartDateButton
												.setText(dateString);
										mPlanStarTime.setTimeInMillis(d
												.getTime());
										mStartActualButton
												.setText(getString(R.string.date));
										mActStarTime = new GregorianCalendar();
									}

								}

							}).show();
				}
			} else {
				XmlFile.chkAttr(this.id, 100);
			}

		}

	}

	/**
	 * Puts the snapshot back on screen for Discard. It only does so when sTitle is non-empty, but
	 * it sets reset to 1 in every case, so onPause saves nothing either way.
	 */
	private void resetItems() {

		if (sTitle.length() > 0) {
			try {
				mTitleText.setText(sTitle);
			} catch (Exception e) {
				Toast.makeText(this,
						"Title could not be read " + e.toString(), Toast.LENGTH_LONG)
						.show();
				e.printStackTrace();
			}
			try {
				mNotesText.setText(sNotes);
			} catch (Exception e) {
				Toast.makeText(this,
						"Notes could not be read " + e.toString(), Toast.LENGTH_LONG)
						.show();
				e.printStackTrace();
			}
			try {
				if (sDueDate != null) {
					complDueDate = sComplDue;
					// Labels of five characters or fewer count as no date and show the
					// placeholders. The time label needs more than five characters for the due
					// time and more than six for the two start times.
					if (sDueDate.length() > 5) {
						mDueDateButton.setText(sDueDate);
						if (sDueTime.length() > 5) {
							mDueTimeButton.setText(sDueTime);
						}
					} else {
						mDueDateButton.setText(R.string.date);
						mDueTimeButton.setText(R.string.time);
					}
				} else {
					mDueDateButton.setText(R.string.date);
					mDueTimeButton.setText(R.string.time);
				}

			} catch (Exception e) {
				Toast.makeText(this,
						"Date could not be read " + e.toString(), Toast.LENGTH_LONG)
						.show();
				e.printStackTrace();
			}

			// The alarm labels are restored only when populateFields found a stored alarm.
			if (sAlarm != null) {
				mAlarmTime.setTimeInMillis(sAlarm);
				Date date = new Date(sAlarm);
				mAlarmDateBtn.setText(df.format(date.getTime()));
				mAlarmTimeBtn.setText(dt.format(date.getTime()));
			}

			try {
				if (sPlanStartDate != null) {
					if (sPlanStartDate.length() > 5) {
						mPlanStartDateButton.setText(sPlanStartDate);
						if (sPlanStartTime.length() > 6) {
							mPlanStartTimeButton.setText(sPlanStartTime);
						}
					} else {
						mPlanStartDateButton.setText(R.string.date);
						mPlanStartTimeButton.setText(R.string.time);
					}
				} else {
					mPlanStartDateButton.setText(R.string.date);
					mPlanStartTimeButton.setText(R.string.time);
				}

			} catch (Exception e) {
				Toast.makeText(this,
						"Date could not be read " + e.toString(), Toast.LENGTH_LONG)
						.show();
				e.printStackTrace();
			}

			try {
				if (sActStartDate != null) {
					if (sActStartDate.length() > 5) {
						mStartActualButton.setText(sActStartDate);
						if (sActStartTime.length() > 6) {
							mActStartTimeButton.setText(sActStartTime);
						}
					} else {
						mStartActualButton.setText(R.string.date);
						mActStartTimeButton.setText(R.string.time);
					}
				} else {
					mStartActualButton.setText(R.string.date);
					mActStartTimeButton.setText(R.string.time);
				}

			} catch (Exception e) {
				Toast.makeText(this,
						"Date could not be read " + e.toString(), Toast.LENGTH_LONG)
						.show();
				e.printStackTrace();
			}

			try {
				mCategoryButton.setText(sCat);
			} catch (Exception e) {
				Toast.makeText(this,
						"Category could not be read " + e.toString(), Toast.LENGTH_LONG)
						.show();
				e.printStackTrace();
			}

			try {
				String prio = sPrio;
				etPrio.setText(prio);

			} catch (NumberFormatException e) {
				Toast.makeText(this,
						"Priority could not be read " + e.toString(), Toast.LENGTH_LONG)
						.show();
				e.printStackTrace();
			}

			try {
				percDone = sPercDone;
				sk.setProgress(percDone);
				tvPercent.setText(getString(R.string.percDone)+": "+percDone+"%");
				if (percDone < 100) {
					mComplete.setChecked(false);
				} else {
					mComplete.setChecked(true);
				}

			} catch (NumberFormatException e) {
				Toast.makeText(this,
						"Percent Done could not be read " + e.toString(), Toast.LENGTH_LONG)
						.show();
				e.printStackTrace();
			}

			// recur goes back to sRecur as well, and a null value shows R.string.once.
			recur = sRecur;
			if (recur != null) {
				mRecur.setText(recur.getUnit());
			} else {
				mRecur.setText(getString(R.string.once));
			}
		}
		reset = 1;
	}

	/**
	 * Managed-dialog callback for showDialog. Both pickers open at the current date or time, not
	 * at the value already on the button. The message names the target from dateBtn or timeBtn,
	 * and the last branch covers the alarm (2).
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case DATE_DIALOG_ID:
			Calendar calendar = Calendar.getInstance();
			DatePickerDialog dp = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int month, int day) {
							dateSet(year, month, day);
						}
					}, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));

			if (dateBtn == 0) {
				dp.setMessage(this.getString(R.string.dueDate));

			} else if (dateBtn == 1) {
				dp.setMessage(this.getString(R.string.startDate));

			} else if (dateBtn == 3) {
				dp.setMessage(this.getString(R.string.dateStartActual));

			} else {
				dp.setMessage(this.getString(R.string.alarmDate));

			}
			return dp;

		case TIME_DIALOG_ID:
			GregorianCalendar initialTime = new GregorianCalendar();
			TimePickerDialog tp = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {

						public void onTimeSet(TimePicker view, int hour,
								int minute) {
							timeSet(hour, minute);
						}
					}, initialTime.get(Calendar.HOUR_OF_DAY),
					initialTime.get(Calendar.MINUTE),
					android.text.format.DateFormat.is24HourFormat(this));
			if (timeBtn == 0) {
				tp.setMessage("Time Due");
			} else if (timeBtn == 1) {
				tp.setMessage("Planned Start Time");
			} else if (timeBtn == 3) {
				tp.setMessage("Actual Start Time");
			} else {
				tp.setMessage(this.getString(R.string.alarmDate));
			}
			return tp;

		}
		return null;

	}

	/**
	 * Sets only the hour and minute on the calendar chosen by timeBtn and relabels its button. For
	 * example, a due calendar at 09:00 on some day, given 14:30, becomes 14:30 on that same day.
	 */
	private void timeSet(int hourOfDay, int minute) {
		if (timeBtn == 0) {
			mDueTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mDueTime.set(Calendar.MINUTE, minute);

			mDueTimeButton.setText(dt.format(mDueTime.getTime()));
		} else if (timeBtn == 1) {
			mPlanStarTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mPlanStarTime.set(Calendar.MINUTE, minute);

			mPlanStartTimeButton.setText(dt.format(mPlanStarTime.getTime()));
		} else if (timeBtn == 2) {
			mAlarmTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mAlarmTime.set(Calendar.MINUTE, minute);

			mAlarmTimeBtn.setText(dt.format(mAlarmTime.getTime()));
		} else if (timeBtn == 3) {
			mActStarTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mActStarTime.set(Calendar.MINUTE, minute);

			mActStartTimeButton.setText(dt.format(mActStarTime.getTime()));
		}
	}

	/**
	 * year must be positive, so a CalendarPick result without a "Year" extra, which reads as 0,
	 * changes nothing. month is 0-based, as in Calendar.MONTH. The label comes from a fresh
	 * calendar whose local name dt hides the time-format field here; only its date is shown.
	 */
	private void dateSet(int year, int month, int day) {
		if (year > 0) {
			GregorianCalendar dt = new GregorianCalendar();
			dt.set(year, month, day);
			Date date = dt.getTime();
			if (dateBtn == 0) {
				// Each calendar keeps its hour and minute and only gets new date fields.
				mDueTime.set(Calendar.YEAR, year);
				mDueTime.set(Calendar.MONTH, month);
				mDueTime.set(Calendar.DATE, day);
				mDueDateButton.setText(df.format(date));
			}
			if (dateBtn == 1) {
				mPlanStarTime.set(Calendar.YEAR, year);
				mPlanStarTime.set(Calendar.MONTH, month);
				mPlanStarTime.set(Calendar.DATE, day);
				mPlanStartDateButton.setText(df.format(date));
			}
			if (dateBtn == 3) {
				mActStarTime.set(Calendar.YEAR, year);
				mActStarTime.set(Calendar.MONTH, month);
				mActStarTime.set(Calendar.DATE, day);
				mStartActualButton.setText(df.format(date));
			}
			if (dateBtn == 2) {
				mAlarmTime.set(Calendar.YEAR, year);
				mAlarmTime.set(Calendar.MONTH, month);
				mAlarmTime.set(Calendar.DATE, day);
				mAlarmDateBtn.setText(df.format(date));
			}
		}
	}

	/**
	 * Theme "0" picks the light theme and any other value the dark one. Below API 13 the pre-Holo
	 * themes are used.
	 */
	private void getPrefs() {		
			SharedPreferences prefs = getSharedPreferences("Preference",
					MODE_PRIVATE);
			String theme = prefs.getString("theme", "0");
			if (Build.VERSION.SDK_INT < 13) {
				if (theme.contentEquals("0")) {
					// day theme
					this.setTheme(android.R.style.Theme_Light_NoTitleBar);
				} else {
					// night theme
					this.setTheme(android.R.style.Theme_Black_NoTitleBar);
				}
			} else {
				if (theme.contentEquals("0")) {
					// day theme
					this.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
				} else {
					// night theme
					this.setTheme(android.R.style.Theme_Holo_NoActionBar);
				}
			}		
	}

	/**
	 * calClick is cleared for every result, so saving resumes on the next pause. A cancelled
	 * RecurPick puts recur back to sRecur, the loaded value. OK shows the unit of recur, or
	 * R.string.once when it is null or empty. A calendar result goes to dateSet, which uses the
	 * dateBtn set when the picker opened.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		calClick = 0;
		if (requestCode == ACTIVITY_RECUR) {
			if (resultCode == RESULT_CANCELED) {
				recur = sRecur;
			} else {
				if (recur != null) {
					String text = recur.getUnit();
					if (text != null && text.length() != 0) {
						mRecur.setText(text);
					} else {
						mRecur.setText(getString(R.string.once));
					}
				} else {
					mRecur.setText(getString(R.string.once));
				}
			}
		} else if (requestCode == ACTIVITY_CAL) {
			if (resultCode == RESULT_OK) {
				int day = intent.getIntExtra("Date", 0);
				int month = intent.getIntExtra("Month", 0);
				int year = intent.getIntExtra("Year", 0);

				dateSet(year, month, day);

			}

		}

	}

	/**
	 * Shows a multi-choice list of the categories from XmlFile, with those already on the button
	 * ticked. A read failure leaves catList null, and no dialog opens.
	 */
	private void buildCatList() {
		ArrayList<String> catList = null;
		try {
			catList = XmlFile.readCategories();
		} catch (Exception e) {
			Toast.makeText(this,
					"There was an error reading the category list", Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		if (catList != null) {

			final CharSequence[] categoryNames = new CharSequence[catList
					.size()];

			final boolean[] mIsChecked = new boolean[catList.size()];

			if (mCategoryButton.getText() != null) {
				String cats = mCategoryButton.getText().toString();
				for (int i = 0; i < categoryNames.length; i++) {
					categoryNames[i] = catList.get(i);
					// A category counts as already chosen when it is one of the names in the
					// button text, e.g. "Home" in "Home, Work", but not "Car" in "Carpool".
					if (Arrays.asList(cats.split(", ")).contains(catList.get(i))) {
						mIsChecked[i] = true;
					}
				}
			}

			ContextThemeWrapper ctw = new ContextThemeWrapper( this, android.R.style.Theme_Black);
			final AlertDialog.Builder bldrList = new AlertDialog.Builder(ctw);				
			bldrList.setInverseBackgroundForced(true);
			bldrList.setTitle(R.string.categories);
			// The listener is empty because the dialog itself writes each toggle into mIsChecked,
			// which the Ok handler then reads.
			bldrList.setMultiChoiceItems(categoryNames, mIsChecked,
					new DialogInterface.OnMultiChoiceClickListener() {

						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {

						}
					});

			bldrList.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int id) {
							// Rebuilds the label from the ticked entries in list order; for
							// example, ticking Home and Work gives "Home, Work". Names on the
							// button that are not in catList are dropped here.
							mCategoryButton.setText("");
							int count = mIsChecked.length;
							for (int x = 0; x < count; x++) {
								if (mIsChecked[x]) {

									if (mCategoryButton.getText().length() == 0) {
										mCategoryButton
												.setText(categoryNames[x]);
									} else {
										mCategoryButton.setText(mCategoryButton
												.getText()
												+ ", "
												+ String.valueOf(categoryNames[x]));
									}

								}

							}
						}
					});

			bldrList.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

						}
					});

			bldrList.setNeutralButton(R.string.newCat,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int id) {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									ItemEdit.this);

							alert.setTitle(R.string.categories);
							alert.setMessage(R.string.newCat);

							// Set an EditText view to get user input
							final EditText input = new EditText(ItemEdit.this);
							alert.setView(input);

							alert.setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// The new name goes onto the button label, after ", "
											// when the label is non-empty, and into the stored
											// list through addCategory.
											Editable value = input
													.getText();
											// add category to the category button and the category list
											if (mCategoryButton
													.getText()
													.toString()
													.equals("")) {
												mCategoryButton
														.setText(value);
											} else {
												mCategoryButton
														.setText(mCategoryButton
																.getText()
																+ ", "
																+ value);
											}
											if (value != null) {
												try {
													XmlFile.addCategory(value
															.toString());
												} catch (Exception e) {
													Toast.makeText(
															ItemEdit.this,
															"There was an error adding the category", Toast.LENGTH_LONG)
															.show();
													e.printStackTrace();
												}
											}
										}
									});

							alert.setNegativeButton(
									android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Canceled.
										}
									});

							alert.show();
						}
					});

			AlertDialog dlgCat = bldrList.create();
			dlgCat.show();

		}
	}

	/**
	 * Loads the task at listpos: the alarm from the Data table first, then each field from
	 * mVisibleTreeNodes or XmlFile, copying each shown value into its s-prefixed snapshot. Each
	 * section has its own try, so one unreadable field only shows a toast and the rest still load.
	 */
	private void populateFields() {
		mDbHelper = new Data(hgTaskList.mCtx);

		mDbHelper.open();
		File db = new File(hgTaskList.DATABASE_DIR,
				hgTaskList.DATABASE_NAME);
		// The alarm row is looked up by the database file's absolute path and the task id, and
		// only the first row is read.
		Cursor alarm = mDbHelper.fetchAlarm(db.getAbsolutePath(), this.id);
		if (alarm.getCount() > 0) {
			alarm.moveToFirst();
			mAlarm.setChecked(true);
			mAlarmDateBtn.setVisibility(View.VISIBLE);
			mAlarmTimeBtn.setVisibility(View.VISIBLE);
			mAlarmId = alarm.getLong(alarm
					.getColumnIndexOrThrow("_id"));
			Long millis = alarm.getLong(alarm
					.getColumnIndexOrThrow("nextDate"));
			mAlarmTime.setTimeInMillis(millis);
			// A nextDate below 10 ms counts as no alarm date. The date label gets the placeholder,
			// and the time label is left as it was.
			if (millis < 10) {
				mAlarmDateBtn.setText(R.string.date);
			} else {
				mAlarmDateBtn.setText(df.format(mAlarmTime.getTime()));
				mAlarmTimeBtn.setText(dt.format(mAlarmTime.getTime()));
			}
			sAlarm = millis;
		}
		alarm.close();

		mDbHelper.close();

		try {
			mTitleText.setText(hgTaskList.mVisibleTreeNodes.get(
					listpos).getOutlineTitle());
			if (mTitleText.getText() != null) {
				this.sTitle = mTitleText.getText().toString();
			}
		} catch (Exception e) {
			Toast.makeText(this, "Title could not be read " + e.toString(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		try {
			if (XmlFile.getNotes(id) != null) {
				mNotesText.setText(XmlFile.getNotes(id).trim());
				if (mNotesText.getText() != null) {
					this.sNotes = mNotesText.getText().toString();
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, "Notes could not be read " + e.toString(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		try {
			recur = XmlFile.getRecurrence(id);
			this.sRecur = recur;
			if (recur != null) {
				mRecur.setText(recur.getUnit());
			} else {
				mRecur.setText("Once");
			}
		} catch (Exception e) {
			Toast.makeText(this,
					"Recurrence could not be read " + e.toString(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		try {
			if (hgTaskList.mVisibleTreeNodes.get(
					listpos).getComplDueDate() != null) {
				// Stored strings of five characters or fewer are treated as no date. sDueDate
				// keeps the localized label while sComplDue keeps the storage string, and
				// resetItems uses both.
				if (hgTaskList.mVisibleTreeNodes.get(listpos)
						.getComplDueDate().length() > 5) {
					complDueDate = hgTaskList.mVisibleTreeNodes.get(
							listpos).getComplDueDate();
					Date d = sdf.parse(complDueDate);
					mDueDateButton.setText(df.format(d.getTime()));

					if (mDueDateButton.getText() != null) {
						sDueDate = mDueDateButton.getText().toString();
						sComplDue = complDueDate;
						mDueTimeButton.setText(dt.format(d.getTime()));
						mDueTime.setTime(d);
						mDueTime.setTimeInMillis(d.getTime());
						
						if (mDueTimeButton.getText() != null) {
							sDueTime = mDueTimeButton.getText().toString();
						}
					}
				} else {
					mDueDateButton.setText(R.string.date);
					mDueTimeButton.setText(R.string.time);
				}
			} else {
				mDueDateButton.setText(R.string.date);
				mDueTimeButton.setText(R.string.time);

			}
		} catch (Exception e) {
			Toast.makeText(this,
					"Date could not be read " + e.toString(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}

		try {
			if (hgTaskList.mVisibleTreeNodes.get(
					listpos).getStartDate() != null) {
				if (hgTaskList.mVisibleTreeNodes.get(listpos)
						.getStartDate().length() > 5) {
					Date d2 = sdf
							.parse(hgTaskList.mVisibleTreeNodes
									.get(listpos).getStartDate());
					mPlanStartDateButton.setText(df.format(d2.getTime()));
					mPlanStarTime.setTime(d2);					
					mPlanStarTime.setTimeInMillis(d2.getTime());
					if (mPlanStartDateButton.getText() != null) {
						sPlanStartDate = mPlanStartDateButton.getText()
								.toString();
						mPlanStartTimeButton.setText(dt.format(d2.getTime()));
						if (mPlanStartTimeButton.getText() != null) {
							sPlanStartTime = mPlanStartTimeButton.getText()
									.toString();
						}
					}
				} else {
					mPlanStartDateButton.setText(R.string.date);
					mPlanStartTimeButton.setText(R.string.time);

				}
			} else {
				mPlanStartDateButton.setText(R.string.date);
				mPlanStartTimeButton.setText(R.string.time);
			}
		} catch (Exception e) {
			Toast.makeText(this,
					"Date could not be read " + e.toString(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		try {
			if (hgTaskList.mVisibleTreeNodes.get(
					listpos).getActualStartDate() != null) {
				if (hgTaskList.mVisibleTreeNodes.get(listpos)
						.getActualStartDate().length() > 5) {
					Date d2 = sdf.parse(hgTaskList.mVisibleTreeNodes
							.get(listpos).getActualStartDate());
					mStartActualButton.setText(df.format(d2.getTime()));
					mActStarTime.setTime(d2);					
					mActStarTime.setTimeInMillis(d2.getTime());
					
					
					if (mStartActualButton.getText() != null) {
						sActStartDate = mStartActualButton.getText()
								.toString();
						mActStartTimeButton.setText(dt.format(d2.getTime()));
						if (mActStartTimeButton.getText() != null) {
							sActStartTime = mActStartTimeButton.getText()
									.toString();
						}
					}
				} else {
					mStartActualButton.setText(R.string.date);
					mActStartTimeButton.setText(R.string.time);

				}
			} else {
				mStartActualButton.setText(R.string.date);
				mActStartTimeButton.setText(R.string.time);
			}
		} catch (Exception e) {
			Toast.makeText(this,
					"Date could not be read " + e.toString(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		try {
			mCategoryButton.setText(hgTaskList.mVisibleTreeNodes
					.get(listpos).getCat());
			if (mCategoryButton.getText() != null) {
				this.sCat = mCategoryButton.getText().toString();
			}
		} catch (Exception e) {
			Toast.makeText(this,
					"Category could not be read " + e.toString(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		try {
			String prio = hgTaskList.mVisibleTreeNodes.get(
					listpos).getPriority();
			etPrio.setText(prio);
			this.sPrio = prio;
		} catch (NumberFormatException e) {
			Toast.makeText(this,
					"Priority could not be read " + e.toString(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		try {
			percDone = hgTaskList.mVisibleTreeNodes.get(listpos)
					.getPercentDone();
			this.sPercDone = percDone;
			sk.setProgress(percDone);
			tvPercent.setText(getString(R.string.percDone)+": "+percDone+"%");
			// setChecked here does not run doRecur, so loading a finished task leaves its
			// recurrence untouched.
			if (percDone < 100) {
				mComplete.setChecked(false);
			} else {
				mComplete.setChecked(true);
			}

		} catch (NumberFormatException e) {
			Toast.makeText(this,
					"Percent Done could not be read " + e.toString(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}

	}

	/**
	 * Every pause saves, whether it comes from finish, a switch to another app or an open picker;
	 * in the picker case calClick makes saveState skip the write. editChanges counts these pauses
	 * either way.
	 */
	protected void onPause() {
		super.onPause();
		if (reset == 0) {
			saveState();
			editChanges++;
		}
	}

	/**
	 * Discarded edits add nothing to hgTaskList.changes. The static recur is cleared so its value
	 * does not reach the next ItemEdit.
	 */
	public void onDestroy() {
		super.onDestroy();

		if (reset == 0) {
			hgTaskList.changes += editChanges;
		}
		recur = null;
	}

	protected void onResume() {
		if (mRowId != null) {
			populateFields();
		}
		super.onResume();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
			int hidden = newConfig.hardKeyboardHidden;
		}

	}

	/**
	 * Schedules a wake-up broadcast to OnAlarmReceiver at mAlarmTime's wall-clock time, carrying
	 * the title, the database path and the alarm row id. Using the row id as the request code ties
	 * it to the cancel in onCheckboxClicked, and AlarmManager.set with a matching PendingIntent
	 * replaces any alarm already set for it.
	 */
	private void setAlarm(long id) {
		Intent service = new Intent(hgTaskList.mCtx,
				OnAlarmReceiver.class);
		if (mTitleText.getText() != null) {
			service.putExtra("msg", mTitleText.getText().toString());
		}
		service.putExtra(
				"dbList",
				new File(hgTaskList.DATABASE_DIR + "/"
						+ hgTaskList.DATABASE_NAME).getAbsolutePath());
		service.putExtra("alarmId", id);
		service.putExtra("cancel", "false");
		PendingIntent operation = PendingIntent.getBroadcast(
				hgTaskList.mCtx, (int) id, service, 0);

		// Get the AlarmManager service
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, mAlarmTime.getTimeInMillis(), operation);

		if (getApplicationContext() != null) {
			Toast.makeText(
					getApplicationContext(),
					"Alarm set for "
							+ df.format(mAlarmTime.getTimeInMillis()) + " "
							+ dt.format(mAlarmTime.getTimeInMillis()),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "No alarm set", Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Writes the screen back to XmlFile and, when an alarm is set, to the alarm table. changes
	 * gains one point for an alarm date label that is not the placeholder and one for a set alarm
	 * time more than 60000 ms ahead; only both together count. For example, a picked date with a
	 * time 5 minutes ahead gives 2 and an alarm, while a time 30 seconds ahead gives 1 and none.
	 */
	private void saveState() {
		int changes = 0;
		if (mAlarm.isChecked()) {
			if (!mAlarmDateBtn.getText().toString()
					.contentEquals(getString(R.string.alarmDate))) {
				
				changes++;
	
			}
			if (!mAlarmTimeBtn.getText().toString()
					.contentEquals(getString(R.string.alarmTime))) {
				Long now = new Date().getTime();				
				if (mAlarmTime.getTimeInMillis() - now > 60000) {										
					changes++;
				}			
			}
		}
		String title = null;
		try {
			title = mTitleText.getText().toString();
		} catch (Exception e) {
			Toast.makeText(this,
					"Title could not be read " + e.toString(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		// The node is written only when save is set and no picker is open.
		if (save && calClick == 0) {

			String iconClr;
			String dueDate = null;
			String actStartDate = null;
			String startDate = null;
			boolean alarm = false;
			String cat = this.mCategoryButton.getText().toString();
			String prio = this.etPrio.getText().toString();
			String notes = mNotesText.getText().toString();

			// get due date
			try {
				// A label equal to the placeholder, ignoring case, means no date and stores null.
				// Any other label means the calendar's value is formatted with sdf.
				if (mDueDateButton.getText().toString()
						.equalsIgnoreCase(this.getString(R.string.date))) {
					dueDate = null;
				} else {
					Date dte = new Date(mDueTime.getTimeInMillis());					
					dueDate = sdf.format(dte);
				}
			} catch (Exception e1) {
				Toast.makeText(this,
						"Error getting due date " + e1.toString(), Toast.LENGTH_LONG)
						.show();
				e1.printStackTrace();
			}

			// get planned start date
			try {
				if (mPlanStartDateButton.getText().toString()
						.equalsIgnoreCase(this.getString(R.string.date))) {
					startDate = null;
				} else {

					Date dte = new Date(mPlanStarTime.getTimeInMillis());					
					startDate = sdf.format(dte);
				}
			} catch (Exception e1) {
				Toast.makeText(this,
						"Error getting start date " + e1.toString(), Toast.LENGTH_LONG)
						.show();
				e1.printStackTrace();
			}

			// get actual start date
			try {
				if (!mStartActualButton.getText().toString()
						.equalsIgnoreCase(this.getString(R.string.date))) {
					Date dte = new Date(mActStarTime.getTimeInMillis());					
					actStartDate = sdf.format(dte);
				}
			} catch (Exception e1) {
				Toast.makeText(this,
						"Error getting start date " + e1.toString(), Toast.LENGTH_LONG)
						.show();
				e1.printStackTrace();
			}

			if (this.mParentId == null || this.mParentId.equals("")) {
				this.mParentId = "0";
			}
			
			// Completed tasks are green; otherwise the colour comes from the three dates. Only
			// insertNode takes the colour, and editNode is not passed it.
			if (percDone == 100) {
				iconClr = "green";
			} else {
				iconClr = XmlFile.getIconClr(startDate, actStartDate, dueDate);
			}
			if (changes > 1) {
				alarm = true;
			}			
			try {

				// An existing id edits the node. Otherwise the new id is kept in this.id, so the
				// next pause edits the node instead of inserting it again.
				if (this.id != null && !this.id.contentEquals("")) {
					XmlFile.editNode(this.id, title, prio, dueDate,
							startDate, percDone, notes, cat, alarm, actStartDate);
					
				} else {
					this.id = XmlFile.insertNode(listpos, this.mParentId,
							title, prio, dueDate, startDate, percDone, notes,
							cat, alarm, actStartDate, iconClr);
				}
			} catch (Exception e4) {
				Toast.makeText(this, "Error saving item " + e4.toString(), Toast.LENGTH_LONG)
						.show();
				e4.printStackTrace();
			}
			

			// Save, update or remove the recurrence
			if (recur != null) {
				if (this.sRecur != null) {
					XmlFile.editRecur(id, recur);
				} else {
					XmlFile.saveRecur(id, recur);
				}
			} else if (this.sRecur != null && recur == null) {
				XmlFile.deleteRecur(id);
			}
			// The next and original dates both start as the alarm time in ms, stored as text.
			// repeat is "0" without a recurrence and its unit otherwise. The row is updated or
			// created, and its id then schedules the broadcast.
			if (changes > 1) {
				Long mills = mAlarmTime.getTimeInMillis();
				String nextDate = String.valueOf(mills);
				String origDate = String.valueOf(mills);
				File db = new File(hgTaskList.DATABASE_DIR,
						hgTaskList.DATABASE_NAME);

				// A new task never ran populateFields, so the helper may not exist yet.
				if (mDbHelper == null) {
					mDbHelper = new Data(this);
				}
				mDbHelper.open();
				String repeat = recur == null ? "0" : recur.getUnit();
				if (mAlarmId != null) {
					mDbHelper.updateAlarm(mAlarmId, title, db.getAbsolutePath(),
							id, repeat, nextDate, origDate);
				} else {
					mAlarmId = mDbHelper.createAlarm(title,
							db.getAbsolutePath(),
							id, repeat, nextDate, origDate);
				}
				mDbHelper.close();
				setAlarm(mAlarmId);

			}
			
		}

	}

}
