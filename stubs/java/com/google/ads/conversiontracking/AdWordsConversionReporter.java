// Stand-in for Google AdWords conversion tracking (an ad service, not available here). It logs
// each conversion that would be reported.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter
{
    private static final String TAG = "AdWordsConversion";

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable)
    {
        Log.i(TAG, "report conversionId:" + conversionId + " label:" + label + " value:" + value
                + " repeatable:" + isRepeatable);
    }
}
