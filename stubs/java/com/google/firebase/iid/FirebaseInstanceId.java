// Stand-in for Firebase's instance id (Firebase's messaging service is not available here). The
// token is made once for this app instance and is the same on every call.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance()
    {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public synchronized String getToken()
    {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }
}
