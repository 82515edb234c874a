/*
 * Shows a title-less reminder window whose text comes from the "msg" extra; its dismiss button
 * cancels the notification numbered by the "notificationID" extra, then closes with RESULT_OK.
 */
package com.talvoBex;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AlarmDialog extends Activity {
 
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  requestWindowFeature(Window.FEATURE_NO_TITLE);
  setContentView(R.layout.alarmdialog);
  Button btnDismiss = (Button) findViewById(R.id.w_dismiss_btn);
  TextView atl    = (TextView)findViewById(R.id.atitle);
  TextView tr     = (TextView)findViewById(R.id.tvText);
  Bundle extras = getIntent().getExtras();
  String msg    = extras!=null ? extras.getString("msg") : null;
  // Without extras the message is null and the id is 0, so dismiss then cancels notification 0.
  int  id    = extras!=null ? extras.getInt("notificationID") : 0;
  atl.setText("TaskCoach "+getString(R.string.reminder));
  tr.setText(msg);
  
  btnDismiss.setOnClickListener(new Button.OnClickListener() {
   public void onClick(View v) {
    //cancel the notification
    setResult(RESULT_OK);
    // The manager is taken from the static hgTaskList.mCtx, not from this activity.
    NotificationManager notificationManager = (NotificationManager) hgTaskList.mCtx.getSystemService(hgTaskList.NOTIFICATION_SERVICE);
    notificationManager.cancel(id);
    finish();
   }
  });
  
 }
}
