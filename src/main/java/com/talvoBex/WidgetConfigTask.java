/*
 * Configures one home-screen widget: the user picks a .tsk file and sets two checkboxes, one for
 * completed tasks and one for started tasks. The file can be picked through a system content
 * chooser or through an in-app folder browser dialog. onCreate reads the widget id from the
 * launching intent, loads any saved settings into the views and wires the buttons. OK stores the
 * choices in the "prefs" SharedPreferences under keys ending in the widget id, refreshes the
 * widget and returns RESULT_OK with that id; any other exit leaves RESULT_CANCELED. Both pickers
 * write the chosen path into db, which OK then reads.
 */
package com.talvoBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WidgetConfigTask extends Activity implements AdapterView.OnItemClickListener {
	private static final int FILE_SELECT_CODE = 0;
	private int appWidgetId;
	/**
	 * Static and public: WidgetDialog assigns and reads this same field.
	 */
	public static SharedPreferences prefs;
	private TextView tvDir;
	private ListView lvDir;
	/**
	 * Folder shown in the browser before the latest click; used to step up to the parent and to
	 * build the chosen path.
	 */
	private String dbDir;
	private Button bDir;
	/**
	 * Path of the chosen .tsk file, saved under list_<widget id>.
	 */
	private String db;
	private AlertDialog.Builder alert;
	private AlertDialog alertShown;
	private Context context;
	private CheckBox chkCompl;
	private CheckBox chkStart;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_config);
		// set default result
		setResult(RESULT_CANCELED);
		context = getApplicationContext();
		chkCompl = (CheckBox)findViewById(R.id.chkCompl);
		chkStart = (CheckBox)findViewById(R.id.chkStart);
		bDir = (Button)findViewById(R.id.btnDir);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras, appWidgetId stays 0 and no saved settings are loaded.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			populateFields();
		}
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Replaces the bare result with one that carries the widget id.
		setResult(RESULT_CANCELED, resultValue);

		final CheckBox chkFile = (CheckBox)findViewById(R.id.chkBrowser);
		bDir.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A checked browser box opens the in-app browser; otherwise the system chooser
				// opens, and it falls back to the browser when no app can answer.
				if (chkFile.isChecked()) {
					getSubDir();
				}
				else
					showFileChooser();
			}
		});


		((Button)findViewById(R.id.cancelbutton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		((Button)findViewById(R.id.okbutton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Key layout: for widget id 7 this writes list_7, compl_7 and start_7, with the
				// flags as the strings "true" or "false", which populateFields and WidgetDialog
				// compare with contentEquals.
				prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putString("list_" + appWidgetId, db);
				if (chkCompl.isChecked())
					editor.putString("compl_" + appWidgetId, "true");
				else
					editor.putString("compl_" + appWidgetId, "false");

				if (chkStart.isChecked())
					editor.putString("start_" + appWidgetId, "true");
				else
					editor.putString("start_" + appWidgetId, "false");

				// commit writes synchronously, so the stored values are in place before the widget
				// updates below run.
				editor.commit();
				if (getApplicationContext() != null) {
					Widget.updateAppWidget(context,AppWidgetManager.getInstance(getApplicationContext()), appWidgetId);
				}

				// Puts placeholder text and click intents on the widget.
				initialUpdate();

				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});
	}

	private void showFileChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Asks only for content whose MIME subtype is tsk.
		intent.setType("*/tsk");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(
					Intent.createChooser(intent, "Select a .tsk File for the Widget"), FILE_SELECT_CODE);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(this, "This will use the custom file manager", Toast.LENGTH_SHORT).show();
			getSubDir();
		}
	}

	private void populateFields() {
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// Missing keys yield "", so a new widget shows an empty button and unchecked boxes.
		db = prefs.getString("list_" + appWidgetId, "");
		String compl = prefs.getString("compl_" + appWidgetId, "");
		String start = prefs.getString("start_" + appWidgetId, "");


		bDir = (Button)findViewById(R.id.btnDir);
		if (db != null)
			bDir.setText(db);
		if (compl.contentEquals("true"))
			chkCompl.setChecked(true);
		else
			chkCompl.setChecked(false);

		if (start.contentEquals("true"))
			chkStart.setChecked(true);
		else
			chkStart.setChecked(false);

	}

	private void initialUpdate() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout);

		// The title shows the file path; the list shows a placeholder.
		views.setTextViewText(R.id.TextView, db);
		views.setTextViewText(R.id.todos, "Please refresh");

		Intent intent = new Intent(context, hgTaskList.class);
		// Tapping the list opens hgTaskList.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.todos, pendingIntent);

		if (appWidgetManager != null) {
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		// Both service intents carry the id array held in Widget.appid.
		int[] appid = Widget.appid;
		Intent svcIntent = new Intent(context, WidgetService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, Widget.appid);
		context.startService(svcIntent);

		Intent i = new Intent(context, WidgetService.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appid);
		// Appending the widget id to the data makes this intent distinct for each widget, so
		// FLAG_UPDATE_CURRENT with request code 0 does not merge the PendingIntents of different
		// widgets.
		i.setData(Uri.withAppendedPath(Uri.parse("xxx://widget/id/"), String.valueOf(appWidgetId)));
		final PendingIntent pendingIntent2 = PendingIntent
				.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnAdd, pendingIntent2);
		// Pushes the views again, now with the btnAdd handler.
		if (appWidgetManager != null) {
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FILE_SELECT_CODE:
			if (resultCode == RESULT_OK) {
				// Get the Uri of the selected file 
				Uri uri = data.getData();
				// Only a .tsk path replaces db, so an empty, null or rejected path keeps the
				// earlier choice.
				String path = getPath(this, uri);
				// A null path is ignored without a message; an empty path gets the chooser warning
				// below.
				if (path != null) {
					if (path.length() > 0) {
						if (path != null) {
							// The test covers the last three characters, without the dot.
							if (path.endsWith("tsk")) {
								db = path;
								bDir.setText(db);
							}
							else {
								Toast.makeText(this, "This is not a proper TaskCoach File, please try another file.", Toast.LENGTH_LONG).show();
							}
						}
					} else {
						Toast.makeText(this, "Please try another File chooser. Google Drive does not currently work with TaskCoach.", Toast.LENGTH_LONG).show();


					}
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	private String getPath(Context context, Uri uri) {
		// Content URIs are resolved through the provider's _data column, file URIs give their path
		// directly, and any other scheme yields null.
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { "_data" };
			Cursor cursor = null;

			try {
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null) {
					// Throws when the provider has no _data column; the empty catch then lets the
					// method return null.
					int column_index = cursor.getColumnIndexOrThrow("_data");
					if (cursor.moveToFirst()) {
						return cursor.getString(column_index);
					}
					cursor.close();
				}
			}
			catch (Exception e)
			{
			}
			finally {
				if (cursor != null) cursor.close();
			}
		}
		else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}

		return null;
	}


	private void getSubDir() {
		// Lists the root of external storage; a null listing shows no dialog.
		File[] fa = new File(Environment.getExternalStorageDirectory().getPath()).listFiles();
		if (!Environment.getExternalStorageDirectory().getPath().contentEquals(Environment.getExternalStorageDirectory().getPath() + "/")) {
			if (fa != null) {
				alert = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.pickFile));

				LayoutInflater li = getLayoutInflater();
				View dialoglayout = li.inflate(R.layout.pref_file_dir1, null);
				if (dialoglayout != null) {
					tvDir = (TextView)dialoglayout.findViewById(R.id.dir);
					lvDir = (ListView)dialoglayout.findViewById(R.id.dirList);
				}

				// The label starts at the storage root, and onItemClick reads it as the current
				// folder.
				tvDir.setText(Environment.getExternalStorageDirectory().getPath());
				getFiles(fa);
				// This activity handles clicks on list entries.
				lvDir.setOnItemClickListener(this);
				alert.setView(dialoglayout);
				alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK only copies db onto the button; a file click has already set db.
						bDir.setText(db);
					}
				});
				alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				// Kept so that onItemClick can close the dialog once a file is picked.
				alertShown = alert.show();
			}
		}
	}


	/**
	 * Directories are listed by full path, files only by name, and only names ending in ".tsk" are
	 * kept. A folder that cannot be listed (null) shows only "..".
	 */
	private void getFiles(File[] files) {
		List<String> dirs = new ArrayList<String>();
		List<String> fileList = new ArrayList<String>();

		for (File file : files == null ? new File[0] : files) {
			if (file.isDirectory()) {
				String nextDir = file.getPath();
				dirs.add(nextDir);
			} else {
				String fName = file.getName();
				if (fName.endsWith(".tsk"))
					fileList.add(fName);
			}
		}

		// put the parent item in the list
		dirs.add("..");

		// Example: "/a/Music", "..", "/a/Alarms" sort to "..", "/a/Alarms", "/a/Music", because
		// '.' precedes '/'. This puts ".." at position 0, which onItemClick relies on. Files
		// follow all folders.
		Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(fileList, String.CASE_INSENSITIVE_ORDER);
		dirs.addAll(fileList);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pref_dir_list_item, dirs);
		lvDir.setAdapter(adapter);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is a full path for a folder and a bare name for a file.
		String item = (String)lvDir.getItemAtPosition(position);
		if (tvDir.getText() != null) {
			// Records the folder shown before this click, unless the label already holds a file
			// name.
			if (tvDir.getText().toString().endsWith(".tsk"))
				;
			else
				dbDir = tvDir.getText().toString();
		}

		if (item != null) {
			if (item.contentEquals("..")) {
				;// do nothing, parent dir
			}
			else {

				// The label becomes the clicked folder path or file name.
				tvDir.setText(item);
			}
		}


		if (position == 0) {
			// do the previous directory if there is one.
			int lastSlash = dbDir.lastIndexOf("/");
			if (lastSlash > 0) {
				dbDir = dbDir.substring(0, lastSlash);

				tvDir.setText(dbDir);
				File spFile = new File(dbDir);
				getFiles(spFile.listFiles());
			}
		} else {
			File dir = null;
			if (item != null)
				dir = new File(item);
			// A folder is listed in place; anything else is taken as the chosen file, so db is set
			// and the dialog closes.
			if (dir != null && dir.isDirectory()) {
				getFiles(dir.listFiles());
			} else {
				db = dbDir + dir.getAbsolutePath();
				alertShown.dismiss();
			}
		}
	}
}
