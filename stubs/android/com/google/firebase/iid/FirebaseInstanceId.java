package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id (a cloud service this build cannot reach; the served
 * AndroidX artifact can't sit beside the support library 28). It has no token to give.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
