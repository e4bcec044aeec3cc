/*
 * Base activity that binds to ICEMService for its whole lifetime and exposes the binder as an
 * IICEMService proxy, which stays null until the connection callback runs.
 */
package com.mitavia.icemengine;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

abstract class ICEMActivity extends Activity {
    private static final String TAG = "ICEMActivity";
    public IICEMService iCEMService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ICEMService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running. The binding is
        // asynchronous, so iCEMService is still null when onCreate returns.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bind in onCreate, releasing the connection before the activity is
        // destroyed.
        unbindService(mConnection);
        super.onDestroy();
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            iCEMService = IICEMService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "Service has unexpectedly disconnected");
            // Cleared so that callers checking for null stop using the lost binder.
            iCEMService = null;
        }
    };
}
