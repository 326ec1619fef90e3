// Stand-in for Cloud Firestore's QueryDocumentSnapshot: a document snapshot delivered in a query
// event (it always has data).
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String path, Map<String, Object> data) { super(path, data); }
}
