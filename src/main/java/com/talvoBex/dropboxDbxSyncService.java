/*
 * Service stub that allows no binding, always returning null from onBind.
 */
package com.talvoBex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class dropboxDbxSyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
