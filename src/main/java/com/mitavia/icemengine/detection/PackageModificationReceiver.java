/*
 * Listens for package install and removal broadcasts and forwards each one about another app with
 * an application uid to ICEMService as a "package changed" action. It does so only when background
 * monitoring, auto startup and disclaimer acceptance are all enabled. The uid, package name and
 * added flag go in a bundle.
 */
package com.mitavia.icemengine.detection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.mitavia.icemengine.Configuration;
import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.utils.QDLog;

public class PackageModificationReceiver extends BroadcastReceiver {
    private static final String TAG = "PackageModificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null){
            return;
        }
        // The configuration is loaded before its background monitoring flag is read.
        boolean isMonitoringEnabled = Configuration.getInstance().ensureLoaded(context).isBackgroundMonitoringEnabled();
        QDLog.d(TAG, "Package changed, background monitoring: " + isMonitoringEnabled);
        if (!isMonitoringEnabled ||
                !ICEMSettings.getAutoStartup(context) || !ICEMSettings.isDisclaimerAccepted(context)) {
            return;
        }

        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            boolean added = Intent.ACTION_PACKAGE_ADDED.equals(action);
            String pkgChanged = getPackageName(intent);
            if (pkgChanged != null && pkgChanged.equals(context.getPackageName())) {
                // ignore changes to our own package
                return;
            }

            // A broadcast without EXTRA_UID yields 0, which is below FIRST_APPLICATION_UID, so it
            // is ignored.
            int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
            if (pkgChanged == null || uid < Process.FIRST_APPLICATION_UID || uid > Process.LAST_APPLICATION_UID) {
                // ignore invalid uid-s or package names
                return;
            }

            QDLog.d(TAG, "onReceive(), " + action + " pkg: " + pkgChanged + ", uid:" + uid, false);

            Intent service = new Intent(context, ICEMService.class);
            Bundle bundle = new Bundle();
            bundle.putInt("package_uid", uid);
            bundle.putString("package_name", pkgChanged);
            bundle.putBoolean("package_added", added);
            // The extras travel as one bundle under "package_info", with the keys "package_uid",
            // "package_name" and "package_added".
            service.setAction("com.mitavia.icemmobile.android.DetectorService.Action_package_changed");
            service.putExtra("package_info", bundle);
            context.startService(service);
        }
    }

    /**
     * Package broadcasts carry a "package:" data URI, and its scheme-specific part is the package
     * name. Without data, this returns null and the event is dropped.
     */
    private String getPackageName(Intent aIntent) {
        Uri uri = aIntent.getData();
        return uri != null ? uri.getSchemeSpecificPart() : null;
    }
}
