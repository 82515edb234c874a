/*
 * Lists every stored alarm from Data, one row per cursor row, each with title, list name, next
 * date and a delete checkbox. Ticking boxes records list positions in deleteList. The delete
 * button confirms, turns those positions into row ids through the adapter, removes each row and
 * cancels its scheduled broadcast; populateList then rebuilds the adapter and clears the
 * selection. A context menu deletes one row the same way. Theme preferences are read in getPrefs
 * before the activity is created and reread when the settings screen returns.
 */
package com.talvoBex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class AlarmLists extends ListActivity {
  
  
  private Data mDbHelper;
  /**
   * Holds adapter positions, not alarm ids; populateList replaces it so positions never outlive
   * the adapter they came from.
   */
  private ArrayList<Integer> deleteList = new ArrayList<Integer>();
  /**
   * Background colour matching the chosen theme, set by getPrefs: white for light, black for dark.
   */
  private int themeClr = 0;
  /**
   * Menu.FIRST is 1, so the ids are 1 for delete, 2 for settings and 4 for help; both the options
   * menu and the popup dispatch on these.
   */
  private static final int DELETE_ID = Menu.FIRST;
  private static final int SETTINGS_ID = Menu.FIRST + 1;
  private static final int INFO_ID = Menu.FIRST + 3;
  /**
   * Cursor behind the current adapter; replaced by each populateList and closed in onDestroy.
   */
  Cursor alarmCursor=null;
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate and setContentView so the setTheme call inside applies to the
    // views inflated below.
    getPrefs();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alarm_list);
    TextView hText = (TextView)findViewById(R.id.tvHeader1);
    hText.setText(R.string.alarms);
    mDbHelper = new Data(this);        
    mDbHelper.open();
    populateList();
    
    ImageView mDel = (ImageView) findViewById(R.id.btnDel);
    mDel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        deleteCheckedAlarms();
      }
    });    

    ImageView mOverflow = (ImageView)findViewById(R.id.btnOverflow);
    mOverflow.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Older than Honeycomb there is no PopupMenu, so the classic options menu built in
        // onCreateOptionsMenu is opened instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) openOptionsMenu(); else
          buildMenu(v);
      }
     });
    
    ImageView btnPrev = (ImageView)findViewById(R.id.btnPrev);
    btnPrev.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
        return;
      }
    });
    ImageView btnIcon1 = (ImageView)findViewById(R.id.btnIcon1);
    btnIcon1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
        return;
      }
    });
    // Long-pressing a row opens the one-item delete menu from onCreateContextMenu.
    registerForContextMenu(getListView());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Null only if populateList failed before assigning it.
    if(alarmCursor!=null) {
      alarmCursor.close();
    }
    mDbHelper.close();
  }
  private void deleteCheckedAlarms() {
    // A one-element array so the dialog callback below can reassign the cursor; a plain local
    // captured there would have to be final.
    final Cursor[] alarmCursor = new Cursor[1];
    alarmCursor[0]=null;
    // With nothing ticked no dialog appears.
    if(deleteList.size()>0) {
      new AlertDialog.Builder(this)
      .setTitle("Are you sure you want to delete the selected alarms?")
      .setMessage(deleteList.size()+" alarms selected.")
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {        
          for(int i=0; i < deleteList.size(); ++i) {
            // getItemId turns the stored position into the row's _id; the fetch only confirms the
            // row still exists before it is deleted.
            alarmCursor[0] = mDbHelper.fetchAlarm(getListView().getAdapter().getItemId(deleteList.get(i)));
            if(alarmCursor[0]!=null && alarmCursor[0].getCount()>0) {
              startManagingCursor(alarmCursor[0]);
              alarmCursor[0].moveToFirst();
              long id = getListView().getAdapter().getItemId(deleteList.get(i));
              delAlarm(id);
            }
          }        
          // Only the last fetched cursor is closed here, after it leaves the managed ones; earlier
          // ones are left to startManagingCursor.
          if(alarmCursor[0]!=null) {
            stopManagingCursor(alarmCursor[0]);
            alarmCursor[0].close();
          }
          // Rebuilding the adapter also clears deleteList and the checkbox states, so the next
          // selection starts empty.
          populateList();
        }
      })
      .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // do nothing
        }
      })
      .show();
    }
  }
  private void delAlarm(long id) {
    
    mDbHelper.deleteAlarm(id);
    //cancel the alarm
    AlarmManager mgr = (AlarmManager)(this.getSystemService(Context.ALARM_SERVICE));
    Intent alarmIntent = new Intent(this, OnAlarmReceiver.class);
    // To cancel, the PendingIntent must match the one used when scheduling: same receiver class
    // and request code (int) id. Extras are not part of the match, so this bare intent still finds
    // it; an id beyond int range is truncated here the same way it is when Bootsetter schedules
    // it.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int)id, alarmIntent, 0);
    mgr.cancel(pendingIntent);
    // Cancelling the PendingIntent itself, not only the alarm, drops the token, so a later
    // getBroadcast with the same key builds a new one.
    pendingIntent.cancel();

  }
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)private void buildMenu(View v) {
    // True from Honeycomb on; the overflow handler only calls here on those versions.
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
      PopupMenu popup = new PopupMenu(this, v);
      popup.getMenu().add(0,SETTINGS_ID,0,R.string.settings);
      popup.getMenu().add(0,INFO_ID,0,this.getString(R.string.help));

      //registering popup with OnMenuItemClickListener
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
       @Override
       public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
          case SETTINGS_ID:{
           Intent sIntent = new Intent(getBaseContext(),
             Preferences.class);
           // Started for a result so onActivityResult can reapply the theme colour.
           startActivityForResult(sIntent, SETTINGS_ID);
             break;
          }
          case INFO_ID:{
            Utilities.buildAlert(AlarmLists.this, Html.fromHtml(getString(R.string.helpfile)));            
              break;
            }
        }
        // Reports every item as handled, known or not.
        return true;
       }

      });

      popup.show();
    }
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Shown only below Honeycomb, where the overflow button opens this menu; onMenuItemSelected
    // handles its items.
    menu.add(0, INFO_ID, 0, R.string.help);
    menu.add(0, SETTINGS_ID, 0, R.string.settings);
    return true;
  }      
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // The choice arrives in onMenuItemSelected with the pressed row's position in the menu info.
    menu.add(0, DELETE_ID, 0, R.string.delete);
  }
  /**
   * CursorAdapter whose rows are built entirely in getView; mCheckedState keeps one checkbox flag
   * per cursor row so ticks survive view recycling.
   */
  public class AlarmAdapter extends CursorAdapter {
    private final LayoutInflater mInflater;

    boolean[] mCheckedState;
    public AlarmAdapter(Context context, Cursor c) {
      super(context, c);
      mInflater = LayoutInflater.from(context);
      // Sized once from the cursor's count; the adapter is recreated whenever the cursor is, so
      // positions stay within range.
      mCheckedState = new boolean[c.getCount()];
    }
    /**
     * Left empty because getView below builds and fills each row itself instead of going through
     * the base class's newView and bindView.
     */
    @Override
    public void bindView(View v, Context context, Cursor c) {   

    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      return null;
    }
    class ViewHolder {
      TextView alarm_title;
      TextView alarm_list;
      TextView alarm_date;
      CheckBox alarm_del;
    }
    /**
     * Shared field reassigned on each getView call to the holder of the row being bound.
     */
    private ViewHolder holder;     
    //beware of a cursor leak here, needs to Cursor.deactive, or removed after use. 
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Cursor c = null;
      View cV = convertView;
      try {
        // Keeps row children such as the checkbox from taking focus away from the list.
        parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        c = this.getCursor();
        startManagingCursor(c);
        // Moves the shared adapter cursor to this row; every column read below depends on this
        // position.
        c.moveToPosition(position);
      } catch(Exception e) {
        e.printStackTrace();
      } 
      try {
        // A fresh row is inflated and its child views cached in a ViewHolder tag; a recycled row
        // reuses the cached holder.
        if (cV == null) {
          cV = mInflater.inflate(R.layout.alarm_list_row, parent,false);
          holder = new ViewHolder();   
          holder.alarm_title = (TextView)cV.findViewById(R.id.atitle);
          holder.alarm_list = (TextView)cV.findViewById(R.id.list);
          holder.alarm_date = (TextView)cV.findViewById(R.id.aDate);
          holder.alarm_del = (CheckBox)cV.findViewById(R.id.chkdel);
          cV.setTag(holder);
        } else {
          holder = (ViewHolder)cV.getTag();
        }
      } catch(Exception e) {
        e.printStackTrace();
      }
      // The tag is set before setChecked because setChecked fires the listener still attached from
      // the row's last use; that listener reads the new position from the tag and stores the value
      // mCheckedState already holds, so nothing changes.
      holder.alarm_del.setTag(position);
      holder.alarm_del.setChecked(mCheckedState[position]);
      holder.alarm_del.setTag(position);
      holder.alarm_del.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          // Reads the row from the checkbox tag, as set for the current binding.
          final int position = (Integer)button.getTag();
          mCheckedState[position] = isChecked;
          boolean has=false;
          // Integer == int unboxes, so stored positions are compared by value.
          for(int i = 0; i < deleteList.size(); ++i) {
            if(deleteList.get(i) == position) {  
              has=true;
            } 
          }
          if(isChecked) {
            if(!has)
              deleteList.add(position);
          } else if(has) {
            // indexOf takes the boxed position and returns its index, which remove then uses, so
            // the entry goes by value: with [3, 7], unticking 7 gives index 1 and leaves [3].
            deleteList.remove(deleteList.indexOf(position));
          }
        }
       });
      
      try {
        if(cV!=null)
          cV.setLongClickable(true);
        holder.alarm_title.setText(c.getString(c.getColumnIndex("title")));
      } catch(Exception e) {
        e.printStackTrace();
      }
      try {
        String lName = c.getString(c.getColumnIndex("listname"));
        holder.alarm_list.setText(lName);

      } catch(Exception e) {
        e.printStackTrace();
      }
        
      try {
        // nextDate is epoch milliseconds, shown in the device's default time zone with its own
        // date and time formats, separated by three spaces.
        long le = c.getLong(c.getColumnIndex("nextDate"));
        java.text.DateFormat dFmt = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        TimeZone tz = TimeZone.getDefault();
        dFmt.setTimeZone(tz);
        String dString = dFmt.format(le);
        SimpleDateFormat tFmt = (SimpleDateFormat)android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        tFmt.setTimeZone(tz);
        String tString= tFmt.format(le);
        holder.alarm_date.setText(dString+"   "+tString);
      } catch(Exception e) {
        e.printStackTrace();
      }

      return cV;
    }
  }

  private void populateList() {
    deleteList = new ArrayList<Integer>();
    //refresh the list
    this.getListView().invalidate();
    try {
      // Earlier cursors stay managed by the activity; only the newest is kept in alarmCursor for
      // onDestroy.
      alarmCursor = mDbHelper.fetchAllAlarms();
      startManagingCursor(alarmCursor);
      
      //bind the alarms to the list
      AlarmAdapter mAlarms = new AlarmAdapter(this,alarmCursor );
      setListAdapter(mAlarms);

    } catch(Exception e) {
      // Any failure shows the exception text in a toast and leaves the previous adapter in place.
      Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
      e.printStackTrace();
    }
    
  }
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {
    case DELETE_ID: {
      
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      // Null when the item did not come from a list context menu; then nothing is deleted.
      if(info != null) {
        int position = info.position;
        delAlarm(this.getListView().getAdapter().getItemId(position));
        populateList();
      }

      return true;
    }      
 
        case SETTINGS_ID:
            Intent sIntent = new Intent(getBaseContext(),
                    Preferences.class);
            startActivityForResult(sIntent, SETTINGS_ID);
            return true;
        case INFO_ID:
          Utilities.buildAlert(AlarmLists.this, Html.fromHtml(getString(R.string.helpfile)));
            return true;
    }
    
    // Unknown items are also reported as handled.
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch(requestCode) {
    case SETTINGS_ID:

      // Reloads themeClr; setTheme does not restyle views already on screen, so the container and
      // list are recoloured directly below.
      getPrefs();     
      LinearLayout mTree = (LinearLayout)findViewById(R.id.treefile);
      mTree.setBackgroundColor(themeClr);
      
      this.getListView().setBackgroundColor(themeClr);
      // The divider is a one-pixel gradient between black and white, oriented right to left.
      this.getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,new int[]{Color.BLACK,Color.WHITE}));
      this.getListView().setDividerHeight(1);
       
      break;
   default: {
    super.onActivityResult(requestCode, resultCode, intent);
   }
    }
    // Runs for every request code, so returning from any started activity reloads the alarms.
    populateList();
   
  }
 
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)private void getPrefs() {
      SharedPreferences settings =
             getSharedPreferences("Preference", Activity.MODE_PRIVATE);
      // Stored as a string; "0" selects a light theme and any other value a dark one, with "0"
      // used when nothing is saved.
      String theme = settings.getString("theme", "0");
      
      // Below API 13 the pre-Holo themes are used, from 13 on the Holo ones.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ) {
        if(theme.contentEquals("0")) {
          setTheme(android.R.style.Theme_Light_NoTitleBar);
          themeClr=Color.WHITE;
        } else {
          setTheme(android.R.style.Theme_Black_NoTitleBar);
          themeClr=Color.BLACK;
        } 
      } else {
        if(theme.contentEquals("0")) {
          setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
          themeClr=Color.WHITE;
        } else {
          setTheme(android.R.style.Theme_Holo_NoActionBar);
          themeClr=Color.BLACK;
        }    
      }

   }



}
