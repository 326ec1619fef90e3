// Stand-in for Cloud Firestore's QuerySnapshot: one listener event of the in-memory store, with
// the changes since the previous event and whether the query now matches nothing.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentChange> changes;
    private final boolean empty;

    QuerySnapshot(List<DocumentChange> changes, boolean empty) {
        this.changes = changes;
        this.empty = empty;
    }

    public List<DocumentChange> getDocumentChanges() { return changes; }

    public boolean isEmpty() { return empty; }
}
