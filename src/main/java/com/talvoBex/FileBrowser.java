/*
 * Lets the user pick a folder under external storage in a dialog, then stores its path in the
 * "Preference" settings under dir_key. getFiles fills dirAdapter with a path's subfolders, an up
 * entry and, at the storage root, three asterisk-marked cloud entries. getDirs shows the dialog,
 * and its list handler moves currDir down or up and calls getFiles again. OK saves currDir and
 * returns RESULT_OK unless currDir contains an asterisk. Cancel, Back or a touch outside returns
 * RESULT_CANCELED, and each dialog exit finishes the activity.
 */
package com.talvoBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowser extends Activity {

    private TextView tvDir;
    private TextView tvInfo;
    private ListView lvDir;

    private ArrayAdapter<String> dirAdapter;
    /**
     * Absolute path of the folder being shown. After Google Drive or OneDrive is picked, it ends
     * in that asterisk entry's name.
     */
    private String currDir;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDirs();
    }

    private void getDirs() {

        List<String> dList;
        dList = new ArrayList<String>();
        currDir = Environment.getExternalStorageDirectory().getPath();

        int dCount = 0;
        // getFiles always adds the up entry, so dCount is at least 1. The dialog therefore appears
        // whenever the storage path is non-empty.
        if (currDir.length() > 0) {
            dCount = getFiles(currDir);
        }
        if (dCount > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.choose_subdir));
            // Use inflater to get Layout
            LayoutInflater inflater = this.getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.pref_file_dir1, null);
            if (dialoglayout != null) {
                tvDir = (TextView) dialoglayout.findViewById(R.id.dir);
                tvDir.setText(currDir);
                lvDir = (ListView) dialoglayout.findViewById(R.id.dirList);
                lvDir.setAdapter(dirAdapter);
                tvInfo = (TextView) dialoglayout.findViewById(R.id.tv_info);
            }
            lvDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String item = (String) lvDir.getItemAtPosition(position);

                    if (item != null) {
                        // Every entry except the up entry is appended to currDir first, asterisk
                        // entries included. The Dropbox branch below replaces that path. Google
                        // Drive and OneDrive leave the asterisk in it, which makes OK cancel.
                        if (!item.contentEquals(" ..")) {      // user did not choose to go up
                            currDir = currDir + "/" + item;
                        }
                        tvDir.setText(currDir);
                    }

                    // At the storage root nothing changes. Elsewhere the last path segment is cut,
                    // so "/storage/emulated/0/Docs" becomes "/storage/emulated/0". The li > 0
                    // check keeps at least one leading segment.
                    if (position == 0) {   // First item is always directory up
                        if ((currDir != null) && (!currDir.contentEquals(Environment.getExternalStorageDirectory().getPath()))) {
                            String tmp = currDir;
                            int li = tmp.lastIndexOf("/");
                            if (li > 0) {
                                tmp = tmp.substring(0, li);
                                currDir = tmp;
                                tvDir.setText(currDir);
                                getFiles(currDir);          // get directories
                                lvDir.setAdapter(dirAdapter);
                            }
                        }
                    } else {    // not directory up position
                        if (item != null) {
                            if (!item.startsWith("*")) {        // not from alternative volumes
                                // Lists the subfolders of the folder just entered.
                                getFiles(currDir); // get directories
                            } else {
                                // show list specified by user
                                if (item.contains("DropBox")) {
                                    // Points currDir at the Dropbox app folder under external
                                    // storage. The label then shows the service name instead of
                                    // the path.
                                    currDir = Environment.getExternalStorageDirectory().getPath()
                                            + "/Android/data/com.dropbox.android/files";    // put cloud dir here
                                    getFiles(currDir); // get directories
                                    tvDir.setText("DropBox");
                                } else if (item.contains("Google Drive")) {
                                    tvDir.setText("Google Drive");
                                    tvInfo.setText("Lists in Google Drive are best accessed " +
                                            "through an external file synchronization app. See help for more information.");
                                    tvInfo.setVisibility(View.VISIBLE);
                                    // The folder list is hidden and replaced by the note, so no
                                    // further folder can be picked in this view.
                                    lvDir.setVisibility(View.GONE);
                                } else if (item.contains("OneDrive")) {
                                    tvDir.setText("OneDrive");
                                    tvInfo.setText("Lists in OneDrive are best accessed " +
                                            "through an external file synchronization app. See help for more information.");
                                    tvInfo.setVisibility(View.VISIBLE);
                                    lvDir.setVisibility(View.GONE);
                                }
                            }
                        }

                        // getFiles creates a new dirAdapter object, so the list must be given it
                        // again to show the new entries.
                        lvDir.setAdapter(dirAdapter);
                    }
                }
            });

            dialog.setView(dialoglayout);
            dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // An asterisk means a cloud entry without a real path was chosen, so nothing
                    // is saved.
                    if (!currDir.contains("*")) {
                        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("dir_key", currDir);
                        // commit writes the setting synchronously, before the activity finishes.
                        editor.commit();
                        setResult(Activity.RESULT_OK);
                    } else setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                // Do nothing with no result
                public void onClick(DialogInterface dialog, int whichButton) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            // Back or a touch outside cancels as the Cancel button does.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            dialog.show();
        }
    }

    /**
     * Builds a new dirAdapter for DirectoryPath and returns its entry count, which includes the up
     * entry and, at the root, the three cloud entries. The root check reads the currDir field
     * rather than the parameter, so callers pass currDir.
     */
    private int getFiles(String DirectoryPath) {
        File f = new File(DirectoryPath);
        File[] files = f.listFiles();
        List<String> dList = new ArrayList<String>();
        // listFiles returns null when the path is not a readable folder. In that case only the
        // added entries are listed. Plain files are always skipped.
        if (files != null) {
            int size = files.length;
            if (size > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        dList.add(file.getName());
                    }
                }
            }
        }
        dList.add(" ..");
        if (currDir.contentEquals(Environment.getExternalStorageDirectory().getPath())) {
            dList.add("*DropBox");
            dList.add("*Google Drive");
            dList.add("*OneDrive");
        }
        // The leading space in " .." sorts it ahead of the asterisk entries and of names that
        // begin with a letter or digit. That keeps it at position 0, where the click handler
        // treats it as "up".
        Collections.sort(dList, String.CASE_INSENSITIVE_ORDER);
        dirAdapter = new ArrayAdapter<String>(this, R.layout.pref_dir_list_item, dList);
        return dList.size();
    }

}
