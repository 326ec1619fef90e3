// Stand-in for Cloud Firestore's FirebaseFirestoreException: the error type of snapshot
// listeners. The in-memory store never raises it.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String message) { super(message); }
}
