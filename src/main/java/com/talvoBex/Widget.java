/*
 * Drives the home-screen widget: each update records the widget ids in the static appid, pushes a
 * fresh widget_layout and starts WidgetService with those ids. It also schedules a daily alarm
 * that starts WidgetService just after midnight, and onDisabled cancels that alarm when the last
 * widget is removed. The PendingIntent is cached in a static field and rebuilt from the same
 * intent when missing, so both methods address the same alarm.
 */
package com.talvoBex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Calendar;

public class Widget extends AppWidgetProvider {
	private static PendingIntent alarmService = null;
	/**
	 * Holds the ids from the last onUpdate so onEnabled can restart the service; it is null until
	 * the first update in this process.
	 */
	public static int[] appid = null;	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

	   super.onUpdate(context, appWidgetManager, appWidgetIds);  
	       
	   // Schedule the alarm
	   scheduleUpdate(context);
	   appid = appWidgetIds;
	   // Build the widget update for today
	   RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);    
	   Intent intent = new Intent(context, WidgetService.class);
	   intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	   appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
	   context.startService(intent);
	}
	 /**
	    * Schedule a repeated daily alarm to update widget just after midnight.
	    */
	   protected void scheduleUpdate(Context context) {
	       AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	       // Aims at 00:00:05 local time on the next day; even a call at 00:00:01 skips today's
	       // slot and first fires a day later.
	       Calendar updateTime = Calendar.getInstance();
	       updateTime.setTimeInMillis(System.currentTimeMillis());
	       updateTime.set(Calendar.HOUR_OF_DAY, 0);
	       updateTime.set(Calendar.MINUTE, 0);

	       updateTime.set(Calendar.SECOND, 5);
	       updateTime.set(Calendar.MILLISECOND, 0);

	       updateTime.add(Calendar.DATE, 1);

	       Intent intent = new Intent(context, WidgetService.class);
	       // Add the Intent to kick off a service in the future
	       if (alarmService == null) {
	    	   alarmService = PendingIntent.getService(context, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
	       }
	       // RTC does not wake the device, so the alarm fires on the next wake; setting it again
	       // with the same PendingIntent replaces the earlier alarm rather than adding one.
	       alarmManager.setRepeating(AlarmManager.RTC, updateTime.getTime().getTime(), AlarmManager.INTERVAL_DAY, alarmService);
	   }
	 

	         public void onEnabled(Context context) {     
	       super.onEnabled(context);
	       if (appid == null) return;
	       Intent intent = new Intent(context, WidgetService.class);
		   intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appid);
		   context.startService(intent);
	}   

         @Override
		public void onDisabled(Context context) {
            super.onDisabled(context);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // After a process restart the handle is rebuilt from the same intent as scheduleUpdate.
            if (alarmService == null)
                alarmService = PendingIntent.getService(context, 0, new Intent(context, WidgetService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(alarmService);
		}
         
         public static void updateAppWidget(Context context,
      		   AppWidgetManager appWidgetManager, int appWidgetId) {
      	// Construct the RemoteViews object
      	  RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

      	    appWidgetManager.updateAppWidget(appWidgetId, rv);
         }
}
