/*
 * Screen for choosing an alarm's date: the date button opens either the built-in date dialog or
 * the CalendarPick activity, depending on the static ItemEdit.datePicker flag, and a date chosen
 * in the dialog becomes the button's text. Confirm and discard end the screen with RESULT_OK or
 * RESULT_CANCELED; back and any pause end it with RESULT_OK. The two spinners' selections change
 * nothing.
 */
package com.talvoBex;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmPick extends Activity {
  
  private Button btnDate;
  private static final int DATE_DIALOG_ID = 1;
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alarm);
    
    Spinner timeSpin = (Spinner)findViewById(R.id.timeSpin);
    Spinner startSpin = (Spinner)findViewById(R.id.startSpin);
    btnDate = (Button) findViewById(R.id.btnDate);
    
    timeSpin.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        
        switch(position) {
          case 0:
            break;
          case 1:
              break;
          case 2:
              break;
          case 3:
              break;
        }       
        
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        
      }
      
      
    });
  
    startSpin.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        
        switch(position) {
          case 0:
            break;
          case 1:
              break;
          case 2:
              break;
          case 3:
              break;
        }       
        
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        
      }
      
      
    });
    //set the date
    btnDate.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Read on every click, so changing ItemEdit.datePicker elsewhere switches the picker
        // without restarting this screen.
        if(ItemEdit.datePicker) { //use the date picker dialog
         // showDialog builds the dialog through onCreateDialog once and reuses it on later calls,
         // so its starting date is the day it was first shown.
         showDialog(DATE_DIALOG_ID);
        } else {         //use the CalendarPick Activity
         Intent mDatePick = new Intent(v.getContext(), CalendarPick.class);
         startActivityForResult(mDatePick, 0);
         
        }
      }
    });   
    
    btnDate.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View v) {
        // Resets the text to the plain date label; returning false marks the long press as not
        // consumed.
        btnDate.setText(R.string.date);
        return false;
      }
      });
    
    
    Button btnSet = (Button)findViewById(R.id.confirm);
    btnSet.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setResult(RESULT_OK);
        finish();
      }
    });
    Button btnDis = (Button)findViewById(R.id.discard);
    btnDis.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // The built-in date dialog that the date button shows; the picked date becomes its text.
    Calendar today = Calendar.getInstance();
    return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
      public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePickerDialog's month is zero-based, as GregorianCalendar expects, so it passes
        // through unchanged: picking March gives 2, which GregorianCalendar reads as March. The
        // date is then formatted in the device's date format.
        btnDate.setText(android.text.format.DateFormat.getDateFormat(AlarmPick.this).format(new GregorianCalendar(year, month, day).getTime()));
      }
    }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
  }

  @Override
  public void onBackPressed() {
    // The result is set before super.onBackPressed, which finishes the activity.
    setResult(RESULT_OK);
    super.onBackPressed();
    finish();
  }
  @Override
  protected void onPause() {
    super.onPause();
    // Any pause, such as switching to another app, ends this screen with RESULT_OK.
    setResult(RESULT_OK);
    finish();
  }

}
