/*
 * Edits the recurrence of one task, reading and writing the shared static ItemEdit.recur. onCreate
 * applies the theme, loads the record for the task id passed in the intent extras, fills both
 * spinners and copies the record into the widgets. The regularity spinner and the stop box switch
 * the other fields on and off. Every pause except one after discard calls saveState, which writes
 * the widgets back or sets the record to null for once; the buttons only pick the result code and
 * finish.
 */
package com.talvoBex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class RecurPick extends Activity {
	private Spinner mRegularity;
	private Spinner mRecFrom;
	private CheckBox mChkDay;
	private CheckBox mChkStop;
	private EditText mEtAmt;
	private EditText mEtMax;
	private TextView mtvRegul;
	/**
	 * Set only by the discard button; onPause reads it to skip saving, so the record loaded in
	 * onCreate is left untouched.
	 */
	private boolean discarded = false;
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// set theme
		getPrefs();
		setContentView(R.layout.recurrence);
		
		// set vars to widgets
		mRegularity = (Spinner)findViewById(R.id.recRegularity);
		mRecFrom = (Spinner)findViewById(R.id.recFromSpin);
		mtvRegul = (TextView)findViewById(R.id.tvRegul);
		mEtAmt = (EditText)findViewById(R.id.etAmt);
		mEtMax = (EditText)findViewById(R.id.etMax);
		mChkDay = (CheckBox)findViewById(R.id.dayCheck);
		mChkStop = (CheckBox)findViewById(R.id.stopCheck);
		
		// get intent to select proper task to edit
        Bundle extras = null;
        String uuid = null;
        // Any exception here shows a toast and leaves ItemEdit.recur as it was before this screen
        // opened, so the widgets then show that record or keep their defaults.
        try {
        	extras = getIntent().getExtras();
        	uuid = extras != null ? extras.getString("id") : null;
        	// populate data for this task
        	ItemEdit.recur = XmlFile.getRecurrence(uuid);
        } catch (Exception e) {
        	Toast.makeText(RecurPick.this, "Error getting extras", Toast.LENGTH_LONG).show();
        	e.printStackTrace();
        }
        // fill the spinners
        fillRegularity();
        fillRecurFrom();
        // if this task has recur record populate widgets
        if (ItemEdit.recur != null) {
        	populate();
        }
        
        mRegularity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> p, View v, int pos,
					long id) {
				switch(pos) {
				// Once has no repeat, so every field is disabled and the stop box is unchecked;
				// saveState drops the whole record for this choice.
				case 0: // once
					mRecFrom.setEnabled(false);
					mtvRegul.setText("");
					mEtAmt.setEnabled(false);
					mEtMax.setEnabled(false);
					mChkDay.setEnabled(false);
					mChkStop.setChecked(false);
					mChkStop.setEnabled(false);
					break;
				case 1: // daily
					mtvRegul.setText(getText(R.string.day_s));
					mRecFrom.setEnabled(true);
					mEtAmt.setEnabled(true);
					mChkStop.setEnabled(true);
					if (mChkStop.isChecked()) {
						mEtMax.setEnabled(true);
					}
					else {
						mEtMax.setEnabled(false);
					}
					// Same weekday is disabled for daily but keeps its checked state, and
					// saveState still writes that state.
					mChkDay.setEnabled(false);
					break;
				case 2: // weekly
					mtvRegul.setText(getText(R.string.week_s));
					mRecFrom.setEnabled(true);
					mEtAmt.setEnabled(true);
					if (mChkStop.isChecked()) {
						mEtMax.setEnabled(true);
					}
					else {
						mEtMax.setEnabled(false);
					}
					mChkStop.setEnabled(true);
					mChkDay.setEnabled(true);
					break;
				case 3: // monthly
					mtvRegul.setText(getText(R.string.month_s));
					mRecFrom.setEnabled(true);
					mEtAmt.setEnabled(true);
					if (mChkStop.isChecked()) {
						mEtMax.setEnabled(true);
					}
					else {
						mEtMax.setEnabled(false);
					}
					mChkStop.setEnabled(true);
					mChkDay.setEnabled(true);
					break;
				case 4: // yearly
					mtvRegul.setText(getText(R.string.years));	
					mRecFrom.setEnabled(true);
					mEtAmt.setEnabled(true);
					if (mChkStop.isChecked()) {
						mEtMax.setEnabled(true);
					}
					else {
						mEtMax.setEnabled(false);
					}
					mChkStop.setEnabled(true);
					mChkDay.setEnabled(true);
					break;
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        	
        });
        
        // Confirm only sets the result; the values are saved by onPause, which runs as the
        // activity finishes.
        Button confirm = (Button) findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	setResult(RESULT_OK);
                finish();
            }
        });
        Button discard = (Button) findViewById(R.id.discard);
        discard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // return cancelled result
                discarded = true;
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        mChkStop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking resets the field to 1, though saveState stores an empty max whenever
				// the box is unchecked.
				if (isChecked) {
                	mEtMax.setEnabled(true);
                }
                else {
                	mEtMax.setEnabled(false);
                	mEtMax.setText("1");
                }
				
			}
        	
        });
        
	}
    
	/**
	 * Theme 0, the default when nothing is stored, selects a light theme and any other value a
	 * dark one; below API level 13 the older non-Holo themes are used.
	 */
	private void getPrefs() {
		// Get the theme from the shared preferences
		SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
		String themeId = prefs.getString("theme", "0");
        if (Build.VERSION.SDK_INT < 13) {
        	if (themeId.contentEquals("0")) setTheme(android.R.style.Theme_Light_NoTitleBar); else setTheme(android.R.style.Theme_Black_NoTitleBar);
        } else {
        	if (themeId.contentEquals("0")) setTheme(android.R.style.Theme_Holo_Light_NoActionBar); else setTheme(android.R.style.Theme_Holo_NoActionBar);
        }
	}
	
	@Override
	public void onBackPressed() {
        // Saving is left to onPause here too, as with the confirm button.
        setResult(RESULT_OK);
		super.onBackPressed();
		finish();
	}

	/**
	 * The item texts double as stored unit values: saveState writes the selected text and populate
	 * matches these same strings, so renaming an item changes what is stored and read.
	 */
	private void fillRegularity() {
		String items[] = new String [] {"once","daily","weekly","monthly", "yearly"};
		ArrayAdapter<String> regularity = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		regularity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRegularity.setAdapter(regularity);
		mRegularity.setSelection(0);
	}
	
	private void fillRecurFrom() {
		String items[] = new String [] {"previous planned start and/or due date and time","last completion date and time"};
		ArrayAdapter<String> recurfrom = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		recurfrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRecFrom.setAdapter(recurfrom);
		mRecFrom.setSelection(0);
	}
	
	/**
	 * Copies ItemEdit.recur into the widgets; it needs both spinners filled first and a record
	 * that is not null.
	 */
	private void populate() {
		// set the right position on the spinner
		String sUnit = ItemEdit.recur.getUnit();
		// Any other unit, including an empty one, falls back to position 0, once.
		if (sUnit.contentEquals("daily")) {
			mRegularity.setSelection(1);
		}
		else if (sUnit.contentEquals("weekly")) {
			mRegularity.setSelection(2);
		}
		else if (sUnit.contentEquals("monthly")) {
			mRegularity.setSelection(3);
		}
		else if (sUnit.contentEquals("yearly")) {
			mRegularity.setSelection(4);
		}
		else {
			mRegularity.setSelection(0);
		}
		
		// set the 'recurs based on' spinner
		if (ItemEdit.recur.getRecurBasedOnCompletion().contentEquals("True")) {
			mRecFrom.setSelection(1);
		}
		else {
			mRecFrom.setSelection(0);
		}
		// set amount
		String sAmt = ItemEdit.recur.getAmount();
		mEtAmt.setText(sAmt);
		// set max
		String sMax = "";
		if (!ItemEdit.recur.getMax().contentEquals("") && 
				ItemEdit.recur.getMax()!= null) {
			sMax = ItemEdit.recur.getMax();
		}
		// A max value means the recurrence stops, so the stop box is checked; the max field is
		// enabled here directly because the stop-box listener is not registered yet.
		if (sMax.length() > 0) {
			mEtMax.setText(sMax);
			// if nothing in max the stop recur is false
			mChkStop.setChecked(true);
			mEtMax.setEnabled(true);
		}
		else {
			mEtMax.setText("");
			mEtMax.setEnabled(false);
			mChkStop.setChecked(false);
		}
		
		// get chkbox data
		if (ItemEdit.recur.getSameWeekday().contentEquals("True")) {
			mChkDay.setChecked(true);
		}
		else {
			mChkDay.setChecked(false);
		}
	}
	
	/**
	 * Every pause saves and finishes this screen, so it never stays in the background with unsaved
	 * edits. After discard nothing is saved and the result stays cancelled.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!discarded) {
			saveState();
			setResult(RESULT_OK);
		}
		finish();
	}
	
	/**
	 * Creates an empty record first if none exists. Example: weekly with an empty amount field and
	 * the stop box unchecked stores amount 1, max empty and unit weekly.
	 */
	private void saveState() {
		if (ItemEdit.recur == null) ItemEdit.recur = new Recurrence("","","","","","");
		String sAmt;
		String sMax;
		if (mEtAmt.getText() != null) {
			if (mEtAmt.getText().toString().length() > 0) {
				sAmt = mEtAmt.getText().toString();
				ItemEdit.recur.setAmount(sAmt);
			}
			else {
				sAmt = "1";
				ItemEdit.recur.setAmount(sAmt);
			}
		}
		else ItemEdit.recur.setAmount("1");
		
		// The max is kept only while the stop box is checked; otherwise it is stored as empty,
		// which populate reads as no stop.
		if (mChkStop.isChecked() && mEtMax.getText() != null) {
			sMax = mEtMax.getText().toString();
			ItemEdit.recur.setMax(sMax);
		}
		else ItemEdit.recur.setMax("");
		
		// get the from settings
		if (mRecFrom.getSelectedItemPosition() == 1) {
			ItemEdit.recur.setRecurBasedOnCompletion("True");
		}
		else {
			ItemEdit.recur.setRecurBasedOnCompletion("False");
		}
		
		// get chkbox data
		if (mChkDay.isChecked()) {
			ItemEdit.recur.setSameWeekday("True");
		}
		else {
			ItemEdit.recur.setSameWeekday("False");
		}
		
		// get the spinner value
		String spinVal;
		// The unit is handled last, so choosing once, or having no selection, discards the record
		// by setting it to null after the other fields were filled.
		if (mRegularity.getSelectedItem() != null) {
			spinVal = mRegularity.getSelectedItem().toString();
			if (spinVal.contentEquals("once")) {
				ItemEdit.recur = null;
			}
			else ItemEdit.recur.setUnit(spinVal);
		}
		else {
			ItemEdit.recur = null;
		}
		
	}
}
