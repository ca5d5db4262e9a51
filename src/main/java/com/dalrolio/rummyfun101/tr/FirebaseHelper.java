/*
 * Static wrappers around Firebase messaging that log each call. getFirebaseToken reads the
 * instance-ID token, and the other two methods subscribe to or unsubscribe from a named topic. No
 * state is held here; callers use the token and the topic names as they need.
 */
package com.dalrolio.rummyfun101.tr;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseHelper 
{
    private static final String TAG = "FirebaseHelper";

    public static String getFirebaseToken() {
        // getToken is called once for the log line and again for the return value.
        Log.d(TAG, "getFirebaseToken:" + FirebaseInstanceId.getInstance().getToken());
        return FirebaseInstanceId.getInstance().getToken();
    }
    
    public static void subscribeToTopic(String topic) 
    {
        Log.d(TAG, "subscribeToTopic:" + topic);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribeFromTopic(String topic)
    {
        Log.d(TAG, "unsubscribeFromTopic:" + topic);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }
}
