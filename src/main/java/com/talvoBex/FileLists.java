/*
 * Lists the .tsk list files in a stored folder and lets the user open, create, rename or delete
 * them, or go on to a file browser, alarm list, settings, help and about screens. onCreate first
 * takes any shared text and runs getPrefs, which applies the theme, reads the folder and can
 * reopen the last list. It then has populateList scan the folder into dirList, which backs the
 * adapter. Row clicks go through loadListfile to hgTaskList, and each screen started for a result
 * comes back through onActivityResult, which always rescans the folder. Most state is in static
 * fields that these methods read and overwrite in turn, and a row's position is always used as an
 * index into dirList.
 */
package com.talvoBex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FileLists extends ListActivity {
    /**
     * These ids label the popup, options and context menu items and also serve as request codes
     * for startActivityForResult, so onActivityResult can switch on the same values to tell which
     * screen returned.
     */
    private static final int DELETEDB_ID = 1;
    private static final int SETTINGS_ID = 2;
    private static final int INFO_ID = 4;
    private static final int RENAME_ID= 5;
    private static final int FILEBROWSER_ID = 6;
    private static final int ALARMLIST_ID = 7;
    private static final int ABOUT_ID = 8;
    /**
     * getPrefs replaces this start value with the "dir_key" preference, which defaults to an empty
     * string, before the first scan; populateList lists this folder and the title bar shows it.
     */
    private static String DATABASE_DIR = Environment.getExternalStorageDirectory().getPath()+ "/";
    /**
     * Holds the name of the list file last picked, clicked, deleted or renamed; getPrefs loads it
     * from the "lastFile" preference.
     */
    private static String DATABASE_NAME="";
    /**
     * Holds the text typed into the new-list or rename dialog; the new-list path appends ".tsk" to
     * it, the rename path uses it exactly as typed.
     */
    private static String dbName = "";
    /**
     * Static so it keeps the shared text until loadListfile hands it on once and resets it to
     * empty.
     */
    private static String shareText = "";
    /**
     * Both the chooser and every hgTaskList launch use request code 0; because no menu id is 0,
     * their results reach the default branch of onActivityResult.
     */
    private static final int FILE_SELECT_CODE = 0;
    /**
     * Preference key under which getPrefs stores the last versionCode it saw.
     */
    private static final String VERSION_KEY = "versionNo";
    private static final int REQUEST_EXTERNAL_STORAGE = 100;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * getPrefs sets this when the installed versionCode is higher than the stored one; onCreate
     * clears it after showing the what's-new dialog.
     */
    private static boolean showNews=false;

    private TextView tvTitle;
    /**
     * One map per listed file, with keys "name", "size" and "date"; populateList sorts it and
     * binds it to the adapter, so list positions index straight into it.
     */
    private ArrayList<HashMap<String, String>> dirList = new ArrayList<HashMap<String, String>>();
    /**
     * Background colour, white or black, that getPrefs picks to match the theme; it is applied to
     * views only after Settings returns.
     */
    private int themeClr = 0;
    /**
     * When true, any name containing ".tsk" is listed, so "a.tsk.bak" shows up; when false, only
     * names ending in ".tsk" are listed.
     */
    private boolean showBackup = false;
    /**
     * Chooses between the FileBrowser activity and the system ACTION_GET_CONTENT chooser for the
     * File Browser menu item.
     */
    private boolean bCustomBrowser = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Request storage permission
        if (Build.VERSION.SDK_INT>=23){
            // Runtime permission is requested only on API 23 and up; the answer arrives in
            // onRequestPermissionsResult, which closes the screen on a refusal.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_EXTERNAL_STORAGE);
            }
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Text shared in through ACTION_SEND is kept and handed, as the title, to the next list
        // opened by loadListfile. It is read before getPrefs, which reopens the last list only
        // without it.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        // getPrefs calls setTheme, which has to run before setContentView inflates the layout, or
        // the chosen theme would not apply to these views.
        getPrefs();
        // A launch that carries a data URI does not open the file; it only tells the user to
        // download it to the phone first.
        if(intent!=null&&intent.getData()!=null){
            Utilities.buildAlert(this,Html.fromHtml("Download file to phone, before opening."));
        }

        setContentView(R.layout.file_list);
        tvTitle = (TextView)findViewById(R.id.tvHeader1);
        // The header shows the folder path, or the generic "files" string when no folder is stored
        // yet.
        if(DATABASE_DIR.length()>0){
            tvTitle.setText(DATABASE_DIR);
        }else{
            tvTitle.setText(R.string.files);
        }
        populateList();
        // An empty list shows the help text, and on the first start after an upgrade the
        // what's-new dialog as well.
        if(getListView().getCount()==0){
            if(showNews){
                Utilities.buildAlert(this, Html.fromHtml(getString(R.string.fileList)));
                showWhatsNewDialog();
                showNews=false;
            } else {
                Utilities.buildAlert(this, Html.fromHtml(getString(R.string.fileList)));
            }
        }

        // A one-element array lets the anonymous click listener write a value back out of its own
        // scope.
        final int[] result = {0};
        ImageButton imgButton = (ImageButton) findViewById(R.id.fab);
        imgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DATABASE_NAME = null;
                result[0] = askForDatabaseName();
                if (result[0] > 0) {
                    getListView().invalidate();
                    dirList.clear();
                }
            }
        });

        ImageView overflow=(ImageView)findViewById(R.id.btnOverflow);
        overflow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // PopupMenu needs API 11, so older devices open the classic options menu from
                // onCreateOptionsMenu; newer ones get a popup anchored to the overflow button.
                if (Build.VERSION.SDK_INT<11)
                    openOptionsMenu();
                else{
                    buildMenu(v);
                }

            }
        });


        // A long press on a row opens the menu built in onCreateContextMenu, whose choices arrive
        // in onMenuItemSelected.
        registerForContextMenu(getListView());
        //Create Log File
        File fLog=new File(Environment.getExternalStorageDirectory().getPath() + "/tsk.log");
        try {
            fLog.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this,"FileException: "+e.toString(),Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // Only the storage request is handled; grantResults[0] belongs to the single
                // permission asked for, and an empty array, as from an interrupted request, leaves
                // the screen open.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission was not granted
                    Toast.makeText(this, "The app needs this permission to store and retrieve " +
                            "the files on your sd card or emulated sd card.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }

    }

    @TargetApi(11)
    private void buildMenu(View v){
        if(Build.VERSION.SDK_INT>10){
            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenu().add(0,FILEBROWSER_ID,0,"File Browser");
            popup.getMenu().add(0,ALARMLIST_ID,0,"Alarm List");
            popup.getMenu().add(0,SETTINGS_ID,0,R.string.settings);
            popup.getMenu().add(0,INFO_ID,0,getString(R.string.help));
            popup.getMenu().add(0,ABOUT_ID,0,getString(R.string.about));

            //set listener clicks
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()){
                        case FILEBROWSER_ID:
                            if(bCustomBrowser){
                                Intent i = new Intent(getBaseContext(), FileBrowser.class);
                                startActivityForResult(i, FILEBROWSER_ID);
                            } else {
                                Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                fileIntent.setType("*/tsk"); //intent type to filter application based on your requirement
                                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                try {
                                    startActivityForResult(Intent.createChooser(fileIntent, "Select a .tsk file. See instructions if your cloud storage doesn't work."), FILE_SELECT_CODE);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(FileLists.this, "This requires an installed file manager", Toast.LENGTH_SHORT).show();
                                }
                            }
                            return true;
                        case ALARMLIST_ID:{
                            Intent i = new Intent(getBaseContext(), AlarmLists.class);
                            startActivityForResult(i, ALARMLIST_ID);
                            return true;
                        }
                        case SETTINGS_ID:
                            Intent in = new Intent(getBaseContext(), Preferences.class);
                            startActivityForResult(in, SETTINGS_ID);
                            return true;
                        case INFO_ID:
                            Utilities.buildAlert(FileLists.this, Html.fromHtml(getString(R.string.helpfile)));
                            return true;
                        case ABOUT_ID:
                            Utilities.buildAlert(FileLists.this, Html.fromHtml(getString(R.string.about_text)));
                            return true;
                    }
                    // Ids not matched above are still reported as handled.
                    return true;
                }
            });
            //
            //display the popup
            //
            popup.show();
        }
    }

    /**
     * Shows the new-list dialog with the keyboard forced up; OK with non-empty text turns the
     * entry into a .tsk name and hands it to checkDBname, while Cancel and OK both hide the
     * keyboard again.
     */
    private int  askForDatabaseName(){
        final EditText input = new EditText(this);
        final InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        input.requestFocus(); // Bring up the soft keyboard for the entry form
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        final int result[] = {0}; //cancel action flag
        try{
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.new_list))
                    .setMessage(getString(R.string.overwriting))
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The shared XmlFile encoding is set to utf-8 before any new list is
                            // started, whatever was typed.
                            XmlFile.encoding="utf-8";
                            if(input.getText()!=null){
                                // For example, "groceries" becomes "groceries.tsk"; an empty entry
                                // leaves ".tsk" in dbName but starts no list.
                                dbName=input.getText().toString()+".tsk";
                                if(input.getText().length()>0){
                                    checkDBname();
                                    result[0] = 1;
                                } else {
                                    result[0] = 1;
                                }
                            }
                            // Toggle the soft keyboard back
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // User clicked cancel, go back
                    result[0] = 0;
                    // Toggle the soft keyboard back
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }
            }).show();
        }catch(Exception e){
            Toast.makeText(FileLists.this,e.toString(),Toast.LENGTH_LONG).show();
        }
        return result[0];
    }
    /**
     * Opens hgTaskList in "new" mode for dbName; its result returns under FILE_SELECT_CODE, so
     * onActivityResult rescans the folder and the new file appears.
     */
    private void checkDBname(){
        //Start new list
        Intent i = new Intent(this, hgTaskList.class);
        i.putExtra("list",dbName);
        i.putExtra("edit","new");
        startActivityForResult(i, FILE_SELECT_CODE);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Classic options menu, used below API 11 or with a hardware menu key; its choices are
        // handled in onMenuItemSelected alongside the context menu items.
        super.onCreateOptionsMenu(menu);
        menu.add(0, FILEBROWSER_ID, 0,"File Browser");
        menu.add(0, ALARMLIST_ID, 0,"Alarm List");
        menu.add(0, INFO_ID, 0,R.string.help);
        menu.add(0, SETTINGS_ID, 0,R.string.settings);
        menu.add(0, ABOUT_ID, 0,getString(R.string.about));
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo){
        // Each row offers just two actions, delete and rename, both handled in onMenuItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, DELETEDB_ID, 0, R.string.delete);
        menu.add(0, RENAME_ID, 0, R.string.rename);
    }

    /**
     * Rebuilds dirList from the folder's direct children and installs a fresh adapter; listFiles
     * gives null for a folder that is missing or unreadable, and the list then stays empty.
     */
    private void populateList(){
        getListView().invalidate();
        dirList.clear();

        dirList = new ArrayList<HashMap<String, String>>();
        File[] listFilesArray = new File(DATABASE_DIR).listFiles();

        if(listFilesArray!=null){
                // Dates use the device locale's short date format in the default time zone.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
                dateFormat.setTimeZone(TimeZone.getDefault());
                for(int i=0;i<listFilesArray.length;i++){
                    if(showBackup){
                        if(listFilesArray[i].getName().contains(".tsk")){
                            HashMap<String, String> fileInfo = new HashMap<String, String>();
                            fileInfo.put("name", listFilesArray[i].getName());
                            // Sizes under 1000 bytes show as bytes, e.g. 850 gives "850b"; larger
                            // ones show whole thousands, cut off rather than rounded, e.g. 25600
                            // gives "25kb".
                            if(listFilesArray[i].length()<1000){
                                fileInfo.put("size", listFilesArray[i].length() + "b");
                            } else {
                                fileInfo.put("size", (listFilesArray[i].length()/1000) + "kb");
                            }
                            fileInfo.put("date", dateFormat.format(new Date(listFilesArray[i].lastModified())));
                            dirList.add(fileInfo);
                        }
                    } else {
                        if(listFilesArray[i].getName().endsWith(".tsk")){
                            HashMap<String, String> fileInfo = new HashMap<String, String>();
                            fileInfo.put("name", listFilesArray[i].getName());
                            if(listFilesArray[i].length()<1000){
                                fileInfo.put("size", listFilesArray[i].length() + "b");
                            } else {
                                fileInfo.put("size", (listFilesArray[i].length()/1000) + "kb");
                            }
                            fileInfo.put("date", dateFormat.format(new Date(listFilesArray[i].lastModified())));
                            dirList.add(fileInfo);
                        }//if
                    }//else not backups
                }//for
        }//if

        // Sort by name
        Collections.sort(dirList, new MapComparator());

        // Keys name, size and date fill the title, size and date views of list_item, one row per
        // map, in the sorted order of dirList.
        ListAdapter adapter = new SimpleAdapter(this, dirList, R.layout.list_item,
                new String[] { "name", "size", "date" },
                new int[] { R.id.title, R.id.size, R.id.date });
        setListAdapter(adapter);

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
        switch (item.getItemId()){
            case DELETEDB_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                if (info != null) {
                    int position = info.position;
                    // For example, folder "/sdcard/lists" and name "a.tsk" give
                    // "/sdcard/lists/a.tsk"; a doubled slash when the folder already ends in "/"
                    // is normalised by File.
                    DATABASE_NAME=dirList.get(position).get("name");
                    File file = new File(DATABASE_DIR +"/"+ DATABASE_NAME);
                    getListView().invalidate();
                    if(file.exists()){
                        // The list is rebuilt only when the delete succeeds; a failed or missing
                        // file leaves the rows as they were.
                        if(file.delete()){
                            dirList.clear();
                            populateList();
                        }
                    }
                    // After deleting row 5 the selection moves to row 3, keeping nearby rows in
                    // view; deleting one of rows 0 to 3 leaves the scroll position alone.
                    if(position>3)
                        getListView().setSelection(position - 2);
                }
                return true;
            case SETTINGS_ID:
                Intent i = new Intent(getBaseContext(), Preferences.class);
                startActivityForResult(i, SETTINGS_ID);
                return true;
            case INFO_ID:
                Utilities.buildAlert(this, Html.fromHtml(getString(R.string.helpfile)));
                return true;
            case ABOUT_ID:
                Utilities.buildAlert(this, Html.fromHtml(getString(R.string.about_text)));
                return true;
            case RENAME_ID:{
                // When no menu info is present the first row is the one renamed.
                int position = 0;
                AdapterView.AdapterContextMenuInfo infoRen = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                if (infoRen != null) {
                    position = infoRen.position;
                }
                DATABASE_NAME=dirList.get(position).get("name");
                final File file1 = new File(DATABASE_DIR +"/"+ DATABASE_NAME);
                getListView().invalidate();
                if(file1.exists()){
                    final String tsoldfile = DATABASE_NAME;
                    // Built from the folder and the old name, the same path as file1; the OK
                    // handler captures it as the source of the rename.
                    final File file = new File(DATABASE_DIR, tsoldfile);
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getString(R.string.newName));
                    // The typed name is used exactly as entered, so unless it ends in ".tsk" the
                    // renamed file drops out of the list when backups are hidden.
                    alert.setMessage(getString(R.string.oldName) + "\n" + DATABASE_NAME + "\n" + getString(R.string.fileExtension));
                    // Set an EditText view to get user input
                    final EditText input = new EditText(this);
                    alert.setView(input);
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    input.requestFocus(); // Bring up the soft keyboard for the entry form
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(input.getText()!=null){
                                dbName=input.getText().toString();
                            }
                            // An empty name renames nothing and only hides the keyboard.
                            if(dbName.length()>0){
                                getListView().invalidate();
                                dirList.clear();
                                File file2 = new File(DATABASE_DIR, dbName);
                                if(file.exists()){
                                    // Update the stored path of the renamed file
                                    Data.resetDbConnection();
                                    // Stored list records are keyed by absolute path; the record
                                    // for the old path gets the new path before the file moves, so
                                    // the stored path and the file stay matched.
                                    Data taskDB=new Data(FileLists.this);
                                    taskDB.open();
                                    Cursor files=null;
                                    try{
                                        files = taskDB.fetchFile(file.getAbsolutePath());
                                    }catch(SQLException e){
                                        Toast.makeText(FileLists.this, "error " + e.toString(), Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                    if(files != null){
                                        if(files.getCount() > 0){
                                            files.moveToFirst();
                                            // Only the first matching row is updated, and the
                                            // other fields are passed as null.
                                            taskDB.updateFile(files.getLong(files.getColumnIndexOrThrow("_id")), file2.getAbsolutePath(), null, null, null, null);
                                        }
                                        files.close();
                                    } else {
                                        Toast.makeText(FileLists.this, "files == null ", Toast.LENGTH_LONG).show();
                                    }
                                    taskDB.close();
                                }
                                // The list is rebuilt from disk after the move, so it shows
                                // whatever name the file has now.
                                file.renameTo(file2);
                                dirList.clear();
                                populateList();
                            }
                            // Toggle the soft keyboard back
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                    });
                    alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                            // Toggle the soft keyboard back
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        }
                    });
                    alert.show();
                    // alert.show() does not wait for an answer, so the selection moves up one row
                    // while the dialog is still open.
                    if(position>0)
                        getListView().setSelection(--position);
                }
                return true;
            }
            case FILEBROWSER_ID:
                // Same choice between FileBrowser and the system chooser as in the popup menu.
                if(bCustomBrowser){
                    Intent it = new Intent(getBaseContext(), FileBrowser.class);
                    startActivityForResult(it, FILEBROWSER_ID);
                } else {
                    Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileIntent.setType("*/tsk"); //intent type to filter application based on your requirement
                    fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        startActivityForResult(Intent.createChooser(fileIntent, "Select a .tsk file. See instructions for Google Drive."), FILE_SELECT_CODE);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(FileLists.this, "This requires an installed file manager", Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            case ALARMLIST_ID:
                Intent il = new Intent(getBaseContext(), AlarmLists.class);
                startActivityForResult(il, ALARMLIST_ID);
                return true;
        }
        return true;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode){
            case FILEBROWSER_ID:
                if(resultCode==RESULT_OK){
                    // getPrefs rereads the folder and theme, and with the recent-list option on
                    // and no shared text pending it also reopens the last list.
                    getPrefs();
                    tvTitle.setText("Files in "+DATABASE_DIR);
                }
                break;
            case SETTINGS_ID:
                getPrefs();
                LinearLayout ll = (LinearLayout) findViewById(R.id.treefile);
                // setTheme cannot restyle views that already exist, so after Settings returns the
                // colour is set on the layout and list directly, with a one-pixel black-to-white
                // divider.
                ll.setBackgroundColor(themeClr);
                getListView().setBackgroundColor(themeClr);
                getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] { Color.BLACK, Color.WHITE }));
                getListView().setDividerHeight(1);
                //Refresh file list
                SharedPreferences FILEPATH = getSharedPreferences("Preference", MODE_PRIVATE);
                DATABASE_DIR = FILEPATH.getString("dir_key", "");
                tvTitle.setText("Files in "+DATABASE_DIR);
                break;
            default:
                // The chooser hands back the picked file; its folder becomes the listed one.
                String picked = resultCode==RESULT_OK && data!=null && data.getData()!=null ? getPath(this, data.getData()) : null;
                if(picked!=null){
                    DATABASE_DIR = new File(picked).getParent();
                    getSharedPreferences("Preference", MODE_PRIVATE).edit().putString("dir_key", DATABASE_DIR).commit();
                    tvTitle.setText("Files in "+DATABASE_DIR);
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
        populateList();
    }


    /**
     * Opens an existing list in hgTaskList in "edit" mode; any pending shared text goes along as a
     * "share" title just once, because it is then cleared.
     */
    private void loadListfile(String l){
        final String list = l;
        DATABASE_NAME=list;
        final Intent i = new Intent(this, hgTaskList.class);
        i.putExtra("list",list);
        i.putExtra("edit","edit");
        //shared text?
        if(shareText.length()>0){
            i.putExtra("type","share");
            i.putExtra("title",shareText);
            shareText = "";
        }//if shared text
        // The handler is created on the UI thread, so the worker thread's messages dismiss the
        // progress dialog there around the launch.
        final ProgressDialog dialog = ProgressDialog.show(this, list, getString(R.string.loadfile), true);
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                dialog.dismiss();
            }
        };
        new Thread() {
            public void run() {
                handler.sendEmptyMessage(0);
                startActivityForResult(i, FILE_SELECT_CODE);
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Turns a returned URI into a file path: content URIs are queried for the "_data" column, file
     * URIs yield their path directly, and other schemes, an empty cursor or any exception give
     * null, which onActivityResult treats as no pick.
     */
    private String getPath(Context context,Uri uri){
        // Content URI: look up the file path column
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if(cursor!=null){
                    int column_index = cursor.getColumnIndexOrThrow("_data");
                    if (cursor.moveToFirst()) {
                        return cursor.getString(column_index);
                    }else{
                        cursor.close();
                    }
                }
            } catch (Exception e) {
            }

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    //THEMES GO HERE
    @TargetApi(11)
    private void getPrefs(){
        // Get the stored preferences
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        // For example, a stored 0 on first install and a versionCode of 12 set showNews and store
        // 12; the next start finds them equal and sets nothing, and if reading the package info
        // fails, newVersion stays 0 and nothing is shown.
        int previousVersion = settings.getInt(VERSION_KEY, 0);
        int newVersion=0;
        try{
            newVersion= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }catch (Exception e){
            Toast.makeText(this,"Error reading settings "+e.toString(), Toast.LENGTH_LONG).show();
        }
        if(newVersion>previousVersion){
            showNews = true;
            //Update it to the latest
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(VERSION_KEY, newVersion);
            editor.commit();
        }
        //set global variables
        DATABASE_DIR = settings.getString("dir_key", "");
        // Theme "0" means light and any other value dark; below API 13 the pre-Holo themes are
        // used.
        String checkTheme = settings.getString("theme",  "0");
        // setting the theme
        if(Build.VERSION.SDK_INT<13){
              if(checkTheme.contentEquals("0")	){//light
                  setTheme(android.R.style.Theme_Light_NoTitleBar);
                  themeClr = Color.WHITE;
              } else{
                  setTheme(android.R.style.Theme_Black_NoTitleBar);
                  themeClr = Color.BLACK;
              }
        } else { //version info≥13
              if(checkTheme.contentEquals("0")	){//light
                  setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
                  themeClr = Color.WHITE;
              } else {
                  setTheme(android.R.style.Theme_Holo_NoActionBar);
                  themeClr =  Color.BLACK;
              }
        }
        showBackup = settings.getBoolean("checkBackup_key" ,false);
        // A missing fileBrowser_key defaults to the FileBrowser activity rather than the system
        // chooser.
        bCustomBrowser = settings.getBoolean("fileBrowser_key", true);
        DATABASE_NAME = settings.getString("lastFile", "");
        boolean bRecentList = settings.getBoolean("recentlist_key", false);
        // With shared text pending, the last list is not reopened, so the text goes to whichever
        // list the user picks.
        if(shareText.length()==0){
            //Load most recent list
            if(bRecentList && !DATABASE_NAME.contentEquals("")){
                final ProgressDialog dialog = ProgressDialog.show(this, DATABASE_NAME, getString(R.string.loadfile), true);
                final Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        dialog.dismiss();
                    }
                };
                // Same launch pattern as loadListfile, but for the remembered lastFile name and
                // without any shared text.
                new Thread() {
                    public void run() {
                        final Intent i = new Intent(FileLists.this, hgTaskList.class);
                        i.putExtra("list",DATABASE_NAME);
                        i.putExtra("edit","edit");
                        handler.sendEmptyMessage(0);
                        startActivityForResult(i, FILE_SELECT_CODE);
                        handler.sendEmptyMessage(0);
                    }
                }.start();
            }
        }
    }
    private void showWhatsNewDialog()
    {
        FrameLayout view = new FrameLayout(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view)
                .setTitle(getString(R.string.whatsNew))
                .setMessage(android.text.Html.fromHtml(getString(R.string.newStuff)))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
        // The clicked position indexes dirList directly, which holds because the adapter was built
        // from the same sorted list.
        DATABASE_NAME = dirList.get(position).get("name");
        loadListfile(DATABASE_NAME);
    }

    /**
     * Orders file maps by their "name" value with String.compareTo, which is case-sensitive, so
     * "Zoo.tsk" sorts before "apple.tsk".
     */
    class MapComparator implements Comparator<Map<String, String>>
    {
        private final String key;

        public MapComparator() { this.key = "name"; }

        public int compare(Map<String, String> first,Map<String, String> second)
        {
                String firstValue = null;
                String secondValue = null;
                firstValue = first.get(key);
                secondValue = second.get(key);

            return firstValue.compareTo(secondValue);
        }
    }
}
