/*
 * Stand-in for Cloud Firestore (not served here): values that the store works out when it
 * writes them, from its own clock or the stored number.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;

public abstract class FieldValue {
    abstract Object resolve(Object stored);

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override Object resolve(Object stored) {
                return new Timestamp(new Date());
            }
        };
    }

    public static FieldValue increment(long amount) {
        return new FieldValue() {
            @Override Object resolve(Object stored) {
                return (stored instanceof Number ? ((Number) stored).longValue() : 0L) + amount;
            }
        };
    }
}
