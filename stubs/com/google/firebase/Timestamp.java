/*
 * Stand-in for Firebase's Timestamp (not served here): a point in time read back from the
 * Cloud Firestore stand-in.
 */
package com.google.firebase;

import java.util.Date;

public final class Timestamp {
    private final long millis;

    public Timestamp(Date date) {
        millis = date.getTime();
    }

    public Date toDate() {
        return new Date(millis);
    }
}
