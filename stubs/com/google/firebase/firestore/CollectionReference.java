// Stand-in for Cloud Firestore's CollectionReference: a collection path in the in-memory store,
// queryable as a whole.
package com.google.firebase.firestore;

import java.util.Collections;

public class CollectionReference extends Query {
    CollectionReference(String path) { super(path, Collections.<Object[]>emptyList(), null, false); }

    public DocumentReference document(String id) { return new DocumentReference(collection + "/" + id); }
}
