// Stand-in for Google Play services' API client (Play services is a device service that is not
// available here).
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient
{
    public abstract boolean isConnected();

    public abstract void disconnect();

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }
}
