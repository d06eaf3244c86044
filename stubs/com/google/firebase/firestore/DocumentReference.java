/*
 * Stand-in for Cloud Firestore (not served here): one document of the in-memory store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final Map<String, Map<String, Object>> collection;
    private final String id;

    DocumentReference(Map<String, Map<String, Object>> collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (collection) {
            Map<String, Object> stored = new HashMap<>(collection.getOrDefault(id, new HashMap<>()));
            for (Map.Entry<String, Object> field : data.entrySet()) {
                Object value = field.getValue();
                // A map value replaces the stored field whole, while Firestore's merge merges
                // nested maps field by field.
                stored.put(field.getKey(), value instanceof FieldValue
                        ? ((FieldValue) value).resolve(stored.get(field.getKey())) : value);
            }
            collection.put(id, stored);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        synchronized (collection) {
            collection.remove(id);
        }
        return Tasks.forResult(null);
    }
}
