/*
 * Stand-in for Cloud Firestore (not served here): a copy of one stored document.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Object get(String field) {
        return fields.get(field);
    }

    public String getString(String field) {
        return (String) fields.get(field);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) fields.get(field);
    }
}
