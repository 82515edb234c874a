/*
 * Turns an alarm broadcast into a status-bar reminder. onReceive reads the message, list name,
 * alarm id and cancel flag from the intent extras. It stores the id in a static field, which
 * notifyIcon then reads, so onReceive must set it before calling notifyIcon. The notification id
 * is NOTIFICATION_ID plus the alarm id.
 */
package com.talvoBex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class OnAlarmReceiver extends BroadcastReceiver {
	private final static int NOTIFICATION_ID = 1958 ;
		
	/**
	 * Shared with notifyIcon. Bundle.getLong gives 0 when the intent has no "alarmId" extra, which
	 * yields id 1958.
	 */
	private static Long alarmId;
		
	@Override
	public void onReceive(Context context,Intent intent) {
		Bundle extras;
		String msg;
		NotificationManager nm;
		String dbList;
		String cancelNotification;
		
		try {
			
			extras = intent.getExtras();
			if(extras != null) {
				msg = extras.getString("msg");
				
					
				dbList = extras.getString("dbList");

				alarmId = extras.getLong("alarmId");
			
				cancelNotification = extras.getString("cancel");
						
				// Cancelling does not end the method: notifyIcon still runs afterwards and posts
				// the reminder again under the same id.
				if(cancelNotification != null && cancelNotification.contentEquals("true")) {

					nm =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Example: alarmId 5 gives notification id 1963, the same value notifyIcon
					// passes to notify.
					nm.cancel((int) (NOTIFICATION_ID + alarmId));
				}
		
				notifyIcon(context,msg,dbList);
			}
	       
			
		}
		catch(Exception exp) {
			// Any failure shows a toast and a stack trace and is not rethrown, so no notification
			// is posted.
			Toast.makeText(context,"There was an error somewhere, but we still received an " +
					"alarm" + exp.toString(),Toast.LENGTH_SHORT).show();
			exp.printStackTrace();
		}
    }

	private static void  notifyIcon(Context context , String message , String dbList) {
        Intent                 myIntent;
        PendingIntent pendingIntent;
        NotificationCompat.Builder builder;
        NotificationManager nm;
        String reminder = context.getResources().getString(R.string.reminder);
        
        // Tapping the reminder opens hgTaskList with the list name and an "edit" marker.
        myIntent = new Intent(context , hgTaskList.class);
        
        myIntent.putExtra("list", dbList );
        
        myIntent.putExtra("edit", "edit");
      
		// The request code is the notification id, so each alarm keeps its own PendingIntent and
		// FLAG_UPDATE_CURRENT only refreshes the extras of that alarm's reminder.
		pendingIntent = PendingIntent.getActivity(context,(int) (NOTIFICATION_ID + alarmId), myIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		builder = new NotificationCompat.Builder(context)

			.setSmallIcon( R.drawable.taskcoach )

			.setTicker( message)

			.setAutoCancel( true )

			.setContentTitle( "TaskCoach " + reminder )

			.setContentIntent( pendingIntent )

			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

			.setContentText( message);

        nm =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again under the same id replaces this alarm's earlier reminder instead of adding
        // another one.
        nm.notify( (int) (NOTIFICATION_ID + alarmId ) , builder.build() );

        
	}
}
