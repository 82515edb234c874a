/*
 * A started service that takes "message" and "dbName" extras, shows the message as a toast and
 * posts a notification that opens hgTaskList for that list when tapped. It cannot be bound.
 */
package com.talvoBex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class AlarmService extends Service {
 @Override
 public IBinder onBind(Intent intent) {
  return null;
 }
 
 @Override
 public void onStart(Intent intent, int startId) {
  super.onStart(intent, startId);

  // A sticky restart hands in no intent; it, like an intent without extras, produces nothing.
  Bundle extras = intent == null ? null : intent.getExtras();
  if(extras != null) {
   String msg = extras.getString("message");
   String dbName = extras.getString("dbName");
   Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
   
   showNotification(msg, dbName); 
  }
  
 }

 private void showNotification(String msg, String dbName)
 {
     Intent mIntent = new Intent(getApplicationContext(), hgTaskList.class);
     // "list" carries dbName and "edit" is set to "edit" for hgTaskList to read.
     mIntent.putExtra("list", dbName);
     mIntent.putExtra("edit", "edit");
     //intent opening the list when the notification is tapped
     PendingIntent pIntent = null;
     // With request code 0 and FLAG_UPDATE_CURRENT, each call reuses one PendingIntent and
     // replaces its extras, so a tap opens the list from the latest call.
     if(getApplicationContext()!=null)
         pIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                 mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

     String txt = this.getString(R.string.reminder);
     
    NotificationCompat.Builder mBuilder =
      new NotificationCompat.Builder(this)
     
      .setSmallIcon(R.drawable.taskcoach)
      .setContentTitle("TaskCoach "+txt)
      .setContentIntent(pIntent)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
      .setContentText(msg);

     NotificationManager notificationManager = 
       (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

     // pass the Notification object to the system      
     notificationManager.notify(1234, mBuilder.build());
     
 }
 
}
