// Stand-in for Cloud Firestore's DocumentChange: one document added to, modified in or removed
// from a query's results, as delivered by the in-memory store's snapshot listeners.
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() { return type; }

    public QueryDocumentSnapshot getDocument() { return document; }
}
