// Stand-in for com.google.firebase.FirebaseException (Firebase common library): the base
// exception the other Firebase stand-ins fail their tasks with.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) { super(message); }
}
