// Stand-in for Cloud Functions for Firebase (the billing backend): every callable refuses
// payment unless a test sets the static hook `paid` to true.
package com.google.firebase.functions;

public class FirebaseFunctions {
    /** Test-only hook: when true, callables succeed. Never set by app code. */
    public static volatile boolean paid = false;

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() { return INSTANCE; }

    public HttpsCallableReference getHttpsCallable(String name) { return new HttpsCallableReference(name); }
}
