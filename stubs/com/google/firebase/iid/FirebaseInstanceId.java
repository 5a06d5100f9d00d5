package com.google.firebase.iid;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase Instance ID (not on the registries here): an id drawn once per process.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id;

    private FirebaseInstanceId() {
        id = Long.toHexString(new SecureRandom().nextLong());
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getId() {
        return id;
    }
}
