/*
 * After boot, schedules WidgetService to run daily from just after the next midnight, starts it
 * once right away, and re-registers a wakeup broadcast to OnAlarmReceiver for every stored alarm
 * whose nextDate is above 10, keyed by the alarm's id.
 */
package com.talvoBex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Calendar;

public class Bootsetter extends BroadcastReceiver{
  
  @Override
  public void onReceive(Context context, Intent incomingIntent) {

   if(incomingIntent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(System.currentTimeMillis());
    // Midnight plus five seconds of the next day: booting at 14:30 gives a first run at 00:00:05
    // tomorrow, then one every 24 hours.
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 5);
    cal.set(Calendar.MILLISECOND, 0);
    cal.add(Calendar.DATE, 1);
    Intent svcIntent = new Intent(context, WidgetService.class);
    PendingIntent pendingIntent = PendingIntent.getService(context, 0, svcIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    // RTC alarms do not wake the device; a run that falls due while it sleeps waits until it
    // wakes.
    am.setRepeating(AlarmManager.RTC, cal.getTime().getTime(), AlarmManager.INTERVAL_DAY, pendingIntent);
    context.startService(svcIntent);
    Data mDbHelper = new Data(context);
    mDbHelper.open();
    Cursor mC = mDbHelper.fetchAllAlarms();
    if(mC.getCount()>0) {
     mC.moveToFirst();
     do {
      Long le= mC.getLong(mC.getColumnIndexOrThrow("nextDate"));
      if(le >10) {
        long id = mC.getLong(mC.getColumnIndexOrThrow("_id"));
        Intent anIntent = new Intent(context, OnAlarmReceiver.class);
        anIntent.putExtra("msg", mC.getString(mC.getColumnIndexOrThrow("title")));
        anIntent.putExtra("dbList", mC.getString(mC.getColumnIndexOrThrow("listname")));                                 
        anIntent.putExtra("alarmId", id);
        anIntent.putExtra("cancel", "false");                                 
        // Request code (int) id matches the one AlarmLists.delAlarm uses, so deleting an alarm
        // cancels this broadcast; flag 0 keeps the extras of a matching PendingIntent that already
        // exists.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, (int)id, anIntent, 0);
         // RTC_WAKEUP wakes the device at the stored time; a time already past fires right away.
         am.set(AlarmManager.RTC_WAKEUP, le, mPendingIntent);
       
      }
     } while(mC.moveToNext());
    }
    mC.close();
    mDbHelper.close();
   }
  }

 }
