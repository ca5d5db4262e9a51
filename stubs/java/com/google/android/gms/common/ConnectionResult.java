// Stand-in for Google Play services' ConnectionResult (Play services is a device service that is
// not available here).
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode)
    {
        this.statusCode = statusCode;
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
