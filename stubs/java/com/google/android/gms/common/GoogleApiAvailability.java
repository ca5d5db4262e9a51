// Stand-in for Google Play services' availability check (Play services is a device service that
// is not available here). Play services counts as available when its package,
// com.google.android.gms, is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability
{
    private static final String PlayServicesPackage = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(PlayServicesPackage, 0);
            return ConnectionResult.SUCCESS;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /**
     * A missing Play services can be installed by the user.
     */
    public boolean isUserResolvableError(int errorCode)
    {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /**
     * Ignores errorCode and requestCode; Play services returns null for an error it cannot
     * resolve.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is missing.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
