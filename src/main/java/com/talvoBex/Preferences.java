/*
 * Builds the settings screen from the preference XML and binds each checkbox and list to a private
 * SharedPreferences file named "Preference", with the change listeners writing values there
 * themselves. List preferences get their labels at runtime and use the index string as their
 * value. The theme choice can force and lock the text colour setting. Choosing a storage folder
 * may open a second dialog, run by getSubDir, getFiles and onItemClick through the shared tvDir
 * and lvDir views, to pick a subfolder. The extra-fields choice lives only in a preference summary
 * until onPause saves it and closes the screen.
 */
package com.talvoBex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also serves as the item click listener for the subfolder dialog's list, see onItemClick.
 */
public class Preferences extends PreferenceActivity implements OnItemClickListener {

	/**
	 * tvDir and lvDir belong to the subfolder dialog built in getSubDir; tvDir's text is the path
	 * being browsed, and OK saves it.
	 */
	private TextView tvDir;
	private ListPreference dirList;
	private ListView lvDir;
	private SharedPreferences prefs;
	/**
	 * Its summary is the only copy of the chosen extra fields until saveFields writes it.
	 */
	private Preference fieldsPref;

	/**
	 * Both stay null; the calendar list is given them and kept disabled.
	 */
	private final CharSequence[] calListEntries = null;
	private final CharSequence[] calListEntryValues = null;

	private CharSequence[] dayListEntries = null;
	private CharSequence[] themeListEntries = null;
	private CharSequence[] txtClrEntries = null;
	private CharSequence[] sortListEntries = null;
	/**
	 * Folder names parallel to dirs, where the empty name stands for the storage root.
	 */
	private CharSequence[] dirListEntries = null;
	private ArrayList<String> dirs = null;

	/**
	 * Sets up each preference in turn; the optional keys are null-checked, while fields_key and
	 * dir_key are used directly, so the XML must define both.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTitle(R.string.settings);

		addPreferencesFromResource(R.xml.preferences);

		// Values are read from and written to this named file rather than the framework's default
		// store, which is why most change listeners below save the value themselves.
		prefs = getSharedPreferences("Preference", MODE_PRIVATE);

		final CheckBoxPreference datepicker = (CheckBoxPreference) findPreference("datepicker_key");
		if (datepicker != null) {
			datepicker.setChecked(prefs.getBoolean("datepicker_key", false));
			datepicker
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							boolean value = (Boolean) newValue;
							Editor edit = prefs.edit();
							edit.putBoolean("datepicker_key", (Boolean) newValue);
							edit.commit();
							datepicker.setChecked(value);
							if (value) {
								datepicker.setSummary(getString(R.string.built_in_datepicker));
							} else {
								datepicker.setSummary("Uses Android date picker");
							}
							// Returning false stops the framework from storing the change itself;
							// the checkbox was ticked by hand above, so the click still shows.
							return false;
						}
					});
		}

		final CheckBoxPreference customFileBrowser = (CheckBoxPreference) findPreference("fileBrowser_key");
		if (customFileBrowser != null) {
			customFileBrowser.setChecked(prefs
					.getBoolean("fileBrowser_key", true));
			customFileBrowser
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							boolean value = (Boolean) newValue;
							Editor edit = prefs.edit();
							edit.putBoolean("fileBrowser_key", (Boolean) newValue);
							edit.commit();
							customFileBrowser.setChecked(value);
							if (value) {
								customFileBrowser.setSummary("Uses custom filebrowser");
							} else {
								customFileBrowser.setSummary("Uses Android filebrowser");
							}
							return false;
						}
					});
		}

		final CheckBoxPreference calculateDate = (CheckBoxPreference) findPreference("calcDate_key");
		if (calculateDate != null) {
			calculateDate.setChecked(prefs.getBoolean("calcDate_key", false));
			calculateDate
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							Editor edit = prefs.edit();
							edit.putBoolean("calcDate_key", (Boolean) newValue);
							edit.commit();
							calculateDate.setChecked((Boolean) newValue);
							return false;
						}
					});
		}

		fieldsPref = (Preference) findPreference("fields_key");
		// The saved value is the comma-separated list of chosen field labels, or the
		// no_extra_fields text when nothing was saved; only a real list replaces the XML summary.
		String fields = prefs.getString("fields_key", getString(R.string.no_extra_fields));
		if (!fields.contentEquals(getString(R.string.no_extra_fields))) {
			fieldsPref.setSummary(fields);
		}

		final CharSequence fieldNames[] = new CharSequence[3];
		fieldNames[0] = getString(R.string.category);
		fieldNames[1] = getString(R.string.percDone);
		fieldNames[2] = getString(R.string.priority);

		final boolean mIsChecked[] = new boolean[3];
		int numFields = fieldNames.length;
		for (int i = 0; i < numFields; i++) {
			// Ticks are restored by substring match, e.g. saved text holding the category and
			// priority labels ticks items 0 and 2.
			if (fields.contains(fieldNames[i])) {
				mIsChecked[i] = true;
			}
		}

		// A one-element array so the anonymous OK handler can reassign the string it builds.
		final String fields_temp[] = { "" };
		fieldsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Preferences.this);
				// The multi-choice list writes each toggle back into mIsChecked, so the empty
				// listener is enough and the ticks carry over to the next opening of the dialog.
				builder.setMultiChoiceItems(fieldNames, mIsChecked,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
							}
						});
				builder.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Joins the ticked labels in list order with ", ", e.g. items 0
								// and 2 give the category label, a comma and the priority label;
								// with none ticked the summary becomes empty.
								for (int i = 0; i < mIsChecked.length; i++) {
									if (mIsChecked[i]) {
										if (fields_temp[0].length() == 0) {
											fields_temp[0] = String.valueOf(fieldNames[i].toString());
										} else {
											fields_temp[0] += ", "+ String.valueOf(fieldNames[i]);
										}
									}
								}
								fieldsPref.setSummary(fields_temp[0]);
								// Reset so the next OK starts from an empty string instead of
								// appending to this one.
								fields_temp[0] = "";
							}
						});
				builder.show();
				return false;
			}
		});

		final CheckBoxPreference hideCompleted = (CheckBoxPreference) findPreference("hidecompl_key");
		if (hideCompleted != null) {
			hideCompleted.setChecked(prefs.getBoolean("hidecompl_key", false));
			hideCompleted.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							boolean value = (Boolean) newValue;
							Editor edit = prefs.edit();
							edit.putBoolean("hidecompl_key", (Boolean) newValue);
							edit.commit();
							hideCompleted.setChecked(value);
							if (value) {
								hideCompleted.setSummary(getString(R.string.hide_onStart));
							} else {
								hideCompleted.setSummary(getString(R.string.show_onStart));
							}
							return false;
						}
					});
		}

		final CheckBoxPreference recentFile = (CheckBoxPreference) findPreference("recentlist_key");
		if (recentFile != null) {
			recentFile.setChecked(prefs.getBoolean("recentlist_key", false));
			recentFile.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							boolean value = (Boolean) newValue;
							Editor edit = prefs.edit();
							edit.putBoolean("recentlist_key", (Boolean) newValue);
							edit.commit();
							recentFile.setChecked(value);
							if (value) {
								recentFile.setSummary(getString(R.string.start_file));
							} else {
								recentFile.setSummary(getString(R.string.start_list));
							}
							return false;
						}
					});
		}

		final ListPreference calendarList = (ListPreference) findPreference("gcal_list");
		if (calendarList != null) {
			calendarList.setEnabled(false);
			calendarList.setEntryValues(calListEntryValues);
			calendarList.setEntries(calListEntries);
			calendarList.setSummary(calendarList.getEntry());
			calendarList
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							int value = Integer.parseInt((String) newValue);
							calendarList.setSummary(calListEntries[value]);
							calendarList.setValueIndex(value);
							return false;
						}
					});
		}
		
		final ListPreference dayList = (ListPreference) findPreference("weekstart");
		if (dayList != null) {
			// The week-start list is filled but disabled; its values are the index strings "0" and
			// "1".
			dayList.setEnabled(false);
			List<String> tmp = new ArrayList<String>();
			tmp.add(DateUtils.getDayOfWeekString(1, 2));
			tmp.add(DateUtils.getDayOfWeekString(2, 2));
			dayListEntries = new CharSequence[tmp.size()];
			CharSequence[] dayListEntry = new CharSequence[tmp.size()];
			for (int i = 0; i < dayListEntries.length; i++) {
				dayListEntries[i] = tmp.get(i);
				dayListEntry[i] = String.valueOf(i);
			}
			dayList.setEntryValues(dayListEntry);
			dayList.setEntries(dayListEntries);
			dayList.setSummary(dayList.getEntry());
			dayList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// The value is an index string, so parsing it gives the position in
							// dayListEntries.
							int value = Integer.parseInt((String) newValue);
							dayList.setSummary(dayListEntries[value]);
							dayList.setValueIndex(value);
							return false;
						}
					});
		}

		final ListPreference themeList = (ListPreference) findPreference("theme");
		// Values are "0" for light and "1" for dark, matching the "0" default tested further down.
		List<String> tmp = new ArrayList<String>();
		tmp.add(getString(R.string.light));
		tmp.add(getString(R.string.dark));
		themeListEntries = new CharSequence[tmp.size()];
		CharSequence[] themeListEntry = new CharSequence[tmp.size()];
		for (int i = 0; i < themeListEntries.length; i++) {
			themeListEntries[i] = tmp.get(i);
			themeListEntry[i] = String.valueOf(i);
		}
		if (themeList != null) {
			themeList.setEntryValues(themeListEntry);
			themeList.setEntries(themeListEntries);
			themeList.setSummary(themeList.getEntry());
		}
		
		final ListPreference txtclrList = (ListPreference) findPreference("txtcolor_key");
		if (themeList != null) {
			themeList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							String value1 = (String) newValue;
							int value = Integer.parseInt(value1);
							themeList.setSummary(themeListEntries[value]);
							// The value index is set before getEntry is read below, so the dark
							// test sees the new choice rather than the old one.
							themeList.setValueIndex(value);
							
							SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
							Editor editor2 = prefs.edit();
							editor2.putString("theme", value1);
							editor2.commit();
							// Dark forces text colour "1", the based-on-priority entry, and locks
							// that list; light only unlocks it and keeps whatever colour was
							// stored.
							if (themeList.getEntry().toString().contentEquals(getString(R.string.dark))) {
								editor2.putString("txtcolor_key", "1");
								editor2.commit();
								if (txtclrList != null) {
									txtclrList.setEnabled(false);
									txtclrList.setSummary(R.string.based_on_priority);
								}
							} else if (txtclrList != null) {
								txtclrList.setEnabled(true);
							}
							
							return false;
						}
					});
		}
		
		// The same lock on opening: any stored theme other than "0" forces text colour "1" and
		// disables the list, before its entries are set below.
		if (!prefs.getString("theme", "0").contentEquals("0")) {
			Editor editor = prefs.edit();
			editor.putString("txtcolor_key", "1");
			editor.commit();
			if (txtclrList != null) {
				txtclrList.setEnabled(false);
			}
		}
		
		tmp = new ArrayList<String>();
		tmp.add(getString(R.string.same_as_desktop));
		tmp.add(getString(R.string.based_on_priority));
		txtClrEntries = new CharSequence[tmp.size()];
		CharSequence[] txtclrListEntry = new CharSequence[tmp.size()];
		for (int i = 0; i < txtClrEntries.length; i++) {
			txtClrEntries[i] = tmp.get(i);
			txtclrListEntry[i] = String.valueOf(i);
		}
		if (txtclrList != null) {
			txtclrList.setEntryValues(txtclrListEntry);
			txtclrList.setEntries(txtClrEntries);
			txtclrList.setSummary(txtclrList.getEntry());
			txtclrList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							String value1 = (String) newValue;
							int value = Integer.parseInt(value1);
							txtclrList.setSummary(txtClrEntries[value]);
							// Saved as the index string, unlike sort_key below.
							txtclrList.setValueIndex(value);
							SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
							Editor editor2 = prefs.edit();
							editor2.putString("txtcolor_key", value1);
							editor2.commit();
							return false;
						}
					});
		}
		
		final ListPreference sortList = (ListPreference) findPreference("sort_key");
		tmp = new ArrayList<String>();
		tmp.add(getString(R.string.unsorted));
		tmp.add(getString(R.string.category));
		tmp.add(getString(R.string.done));
		tmp.add(getString(R.string.dateDue));
		tmp.add(getString(R.string.priority));
		tmp.add(getString(R.string.dateStart));
		tmp.add(getString(R.string.status));
		tmp.add(getString(R.string.title));
		sortListEntries = new CharSequence[tmp.size()];
		CharSequence[] SortlistEntry = new CharSequence[tmp.size()];
		for (int i = 0; i < tmp.size(); i++) {
			sortListEntries[i] = tmp.get(i);
			SortlistEntry[i] = String.valueOf(i);
		}
		if (sortList != null) {
			sortList.setEntryValues(SortlistEntry);
			sortList.setEntries(sortListEntries);
			sortList.setSummary(sortList.getEntry());
			sortList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference, Object newValue) {
					int value = Integer.parseInt((String) newValue);
					sortList.setSummary(sortListEntries[value]);
					sortList.setValueIndex(value);
					SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
					Editor editor2 = prefs.edit();
					// Unlike the other lists, sort_key holds the shown label rather than its
					// index, e.g. picking value "3" saves the dateDue text.
					editor2.putString("sort_key", sortListEntries[value].toString());
					editor2.commit();
					return false;
				}
			});
		}

		dirList = (ListPreference) findPreference("dir_key");
		// getDirs must run first: it fills dirs, with the empty root entry at index 0.
		getDirs();

		dirListEntries = new CharSequence[dirs.size()];
		CharSequence[] dirListEntry = new CharSequence[dirs.size()];
		for (int i = 0; i < dirs.size(); i++) {
			dirListEntries[i] = dirs.get(i);
			// Entry values are index strings, so the listener maps the chosen value back into
			// dirListEntries.
			dirListEntry[i] = String.valueOf(i);
		}
		dirList.setEntryValues(dirListEntry);
		dirList.setEntries(dirListEntries);
		// An empty or missing dir_key shows the storage root path instead.
		String dir = prefs.getString("dir_key", "");
		if (dir.length() > 0) {
			dirList.setSummary(dir);
		} else {
			dirList.setSummary(Environment.getExternalStorageDirectory().getPath());
		}

		dirList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int value = Integer.parseInt((String) newValue);
				dirList.setValueIndex(value);
				SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
				Editor editor2 = prefs.edit();
				// The empty entry is saved as the full root path. Other entries are saved as the
				// full path of that folder, which the subfolder dialog's OK may then replace.
				if (dirListEntries[value].toString().length() > 0) {
					dirList.setSummary(dirListEntries[value]);
					editor2.putString("dir_key", Environment.getExternalStorageDirectory().getPath() + "/" + dirListEntries[value]);
				} else {
					dirList.setSummary(Environment.getExternalStorageDirectory().getPath());
					editor2.putString("dir_key", Environment.getExternalStorageDirectory().getPath());
				}
				editor2.commit();
				// Opens the subfolder dialog; for the empty root entry getSubDir shows nothing,
				// leaving the root path saved above.
				getSubDir(dirListEntries[value].toString());
				return false;
			}
		});

		final CheckBoxPreference checkBackup = (CheckBoxPreference) findPreference("checkBackup_key");
		if (checkBackup != null) {
			checkBackup.setChecked(prefs.getBoolean("checkBackup_key", false));
			checkBackup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							boolean value = (Boolean) newValue;
							Editor edit = prefs.edit();
							edit.putBoolean("checkBackup_key", (Boolean) newValue);
							edit.commit();
							checkBackup.setChecked(value);
							return false;
						}
					});
		}

		final CheckBoxPreference checkTakeBackup = (CheckBoxPreference) findPreference("checkTakeBackup_key");
		if (checkTakeBackup != null) {
			checkTakeBackup.setChecked(prefs.getBoolean("checkTakeBackup_key", true));
			checkTakeBackup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							boolean value = (Boolean) newValue;
							Editor edit = prefs.edit();
							edit.putBoolean("checkTakeBackup_key", (Boolean) newValue);
							edit.commit();
							checkTakeBackup.setChecked(value);
							return false;
						}
					});
		}
	}

	/**
	 * Writes the fields summary as fields_key; a null summary leaves the stored value as it was,
	 * though commit still runs.
	 */
	private void saveFields() {
		Editor edit = prefs.edit();
		if (fieldsPref.getSummary() != null) {
			edit.putString("fields_key", fieldsPref.getSummary().toString());
		}
		edit.commit();
	}
	
	/**
	 * Lists the names, not paths, of visible top-level folders in external storage plus an empty
	 * entry for the root, sorted case-insensitively; an unreadable root yields only the empty
	 * entry.
	 */
	private void getDirs() {
		dirs = new ArrayList<String>();
		dirs.add("");
		File root = new File(Environment.getExternalStorageDirectory().getPath());
		File[] list = root.listFiles();
		if (list != null) {
			for (File f : list) {
				// Names starting with a dot are skipped here, though getFiles lists them.
				if (f.isDirectory() && !(f.getName().startsWith("."))) {
					dirs.add(f.getName());
				}
			}
		}
		// The empty string sorts ahead of every name, so the root entry stays at index 0.
		Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Shows a dialog for picking a folder at or below the chosen top-level folder, starting the
	 * browse there.
	 */
	private void getSubDir(String dir) {
		File root = new File(Environment.getExternalStorageDirectory().getPath()+"/"+dir);
		File[] list = root.listFiles();
		String path = Environment.getExternalStorageDirectory().getPath()+"/"+dir;
		
		// No dialog for the root entry, where dir is empty and path ends in "/", or when the
		// folder can't be listed; the path saved by the caller then stands.
		if (!path.contentEquals(Environment.getExternalStorageDirectory().getPath()+"/") && list != null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(getString(R.string.choose_subdir));
			LayoutInflater inflater = getLayoutInflater();
			View dialoglayout = inflater.inflate(R.layout.pref_file_dir1, null);

			if (dialoglayout != null) {
				tvDir = (TextView) dialoglayout.findViewById(R.id.dir);
				tvDir.setText(Environment.getExternalStorageDirectory().getPath()+"/"+dir);
				lvDir = (ListView) dialoglayout.findViewById(R.id.dirList);
				getFiles(list);
				// Taps go to onItemClick, which moves through folders by rewriting tvDir and
				// refilling lvDir.
				lvDir.setOnItemClickListener(this);
			}

			adb.setView(dialoglayout);

			adb.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// OK saves whatever path tvDir shows at that moment, which may be
							// above or below the starting folder after moving around.
							String file = tvDir.getText().toString();
							// A trailing slash is dropped so the saved path has the same form as
							// the other saved paths.
							if (file.endsWith("/")) {
								file = file.substring(0, file.length() - 1);
							}
							SharedPreferences prefs = getSharedPreferences( "Preference", MODE_PRIVATE);
							Editor editor2 = prefs.edit();
							// An empty path falls back to the storage root.
							if (file.length() > 0) {
								dirList.setSummary(file);
								editor2.putString("dir_key", file);
							} else {
								dirList.setSummary(Environment.getExternalStorageDirectory().getPath());
								editor2.putString("dir_key", Environment.getExternalStorageDirectory().getPath());
							}
							editor2.commit();
						}
					});

			// Cancel keeps the top-level folder path already saved by the dir list listener.
			adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});
			adb.show();
		}
	}

	/**
	 * Row 0 is always "..": every other row is an absolute path starting with "/", and "." sorts
	 * before "/".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		String sFichier = (String) lvDir.getItemAtPosition(pos);

		// A real folder becomes the shown path; ".." leaves it for the step below.
		if (sFichier != null && !sFichier.contentEquals("..")) {
			tvDir.setText(sFichier);
		}
		// Going up drops the last path segment, e.g. /storage/emulated/0/Docs becomes
		// /storage/emulated/0; at a one-segment path like /storage, ind is 0 and nothing changes.
		if (pos == 0) {
			String value1 = tvDir.getText().toString();
			int ind = value1.lastIndexOf("/");
			if (ind > 0) {
				value1 = value1.substring(0, ind);
				tvDir.setText(value1);
				getFiles(new File(value1).listFiles());
			}
		} else {
			// The row text is already a full path, so it can be listed directly.
			getFiles(new File(sFichier).listFiles());
		}
	}

	/**
	 * Replaces the dialog list with the full paths of the given folder's subfolders, hidden ones
	 * included, plus a ".." row.
	 */
	private void getFiles(File[] dirList) {
		List<String> listeFichier = new ArrayList<String>();
		// listFiles() returns null for unreadable directories
		if (dirList != null) {
			for (File f : dirList) {
				if (f.isDirectory()) {
					listeFichier.add(f.getPath());
				}
			}
		}
		listeFichier.add("..");
		Collections.sort(listeFichier, String.CASE_INSENSITIVE_ORDER);
		ArrayAdapter<String> dirAdapter = new ArrayAdapter<String>(this, R.layout.pref_dir_list_item, listeFichier);

		lvDir.setAdapter(dirAdapter);
	}

	/**
	 * Leaving the screen for any reason saves the fields, returns RESULT_OK with an empty intent
	 * and finishes the activity, so it doesn't stay in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveFields();
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
}
