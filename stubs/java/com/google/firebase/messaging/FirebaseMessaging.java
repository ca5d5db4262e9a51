// Stand-in for Firebase messaging (Firebase's messaging service is not available here). It keeps
// the topics that this instance is subscribed to and logs them after each change.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.TreeSet;

public class FirebaseMessaging
{
    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging instance;
    private final TreeSet<String> topics = new TreeSet<String>();

    public static synchronized FirebaseMessaging getInstance()
    {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized void subscribeToTopic(String topic)
    {
        topics.add(topic);
        Log.i(TAG, "topics:" + topics);
    }

    public synchronized void unsubscribeFromTopic(String topic)
    {
        topics.remove(topic);
        Log.i(TAG, "topics:" + topics);
    }
}
