/*
 * Unity host activity. In onCreate it installs the crash handler, starts billing through GooglePay
 * when Play services are available, stores itself as the static instance that GooglePay uses,
 * reports a conversion and asks for notification permission. onDestroy tears billing down.
 * checkPlayServices is shared with GooglePay.checkInit for later billing retries.
 */
package com.dalrolio.rummyfun101.main;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity implements GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = "MainActivity";
    private GoogleApiClient _googleApiClient;

    /**
     * Null until onCreate runs; GooglePay.checkInit and AdwardsReport read it through getInstance.
     */
    private static MainActivity instance;
    public static int Notify_OK = 555;
    public static MainActivity getInstance()
    {
        return instance;
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int REQUEST_INVITE = 11021;

    private static final String UnityObjectName = "FirebasePlugin";
    private static final String OnNotification = "OnNotification";

    private static final String OnInvite = "OnInvite";
    private static final String OnDeeplinkRefresh = "OnDeeplinkRefresh";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        CrashHandler.getInstance().init(this);

        // The dialog is suppressed here, so a missing Play services install only skips billing
        // setup at launch; later billing calls retry through checkInit with the dialog enabled.
        if (checkPlayServices(false))
        {
            GooglePay.init();
        }

        // Assigned after GooglePay.init but before AdwardsReport, which needs it.
        instance = this;

        //AdWords
        GooglePay.AdwardsReport("YOUR_CONVERSION_ID",  "YOUR_CONVERSION_LABEL","0.00",false);

        //Push Notification
        AndroidUtils.AskNotificationPermission();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        GooglePay.destroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");


    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(TAG, "onStart");

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop");

        if (_googleApiClient != null)
        {
            if (_googleApiClient.isConnected())
                _googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Returns true only for SUCCESS. A user-resolvable error shows the system dialog under request
     * code 9000 when showErrorDialog is true; any other error is only logged. Both failure paths
     * return false.
     */
    public boolean checkPlayServices(boolean showErrorDialog)
    {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (googleApiAvailability.isUserResolvableError(resultCode))
            {
                if (showErrorDialog)
                {
                    googleApiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                            .show();
                }
            }
            else
            {
                Log.e(TAG, "This device is not supported.");

            }
            return false;
        }
        return true;
    }


}
