// Stand-in for Cloud Firestore's DocumentSnapshot: an immutable view of one document of the
// in-memory store (data is null when the document does not exist).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public boolean exists() { return data != null; }

    public DocumentReference getReference() { return new DocumentReference(path); }

    /** A deep copy (HashMap) of the fields, or null when the document is missing. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() { return data == null ? null : (Map<String, Object>) Values.copy(data); }

    /** The value at a field path such as "pickup.time", or null. */
    public Object get(String field) { return Values.copy(Values.get(data, field)); }

    public <T> T toObject(Class<T> valueType) { return data == null ? null : Values.toObject(data, valueType); }
}
