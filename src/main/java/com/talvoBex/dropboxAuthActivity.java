/*
 * Activity that only runs the base creation step and sets no content view.
 */
package com.talvoBex;

import android.app.Activity;
import android.os.Bundle;

public class dropboxAuthActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
