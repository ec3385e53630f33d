// Stand-in for Play services' GoogleApiAvailability: Play services count as available when the
// package "com.google.android.gms" is installed on the device.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static GoogleApiAvailability sInstance;

    private GoogleApiAvailability() {
    }

    public static synchronized GoogleApiAvailability getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleApiAvailability();
        }
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only the installation is checked here, so a disabled or outdated package still gives
            // SUCCESS, unlike Play services.
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
