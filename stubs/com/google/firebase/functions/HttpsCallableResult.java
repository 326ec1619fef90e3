// Stand-in for Cloud Functions' HttpsCallableResult: here it echoes the data that was sent.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) { this.data = data; }

    public Object getData() { return data; }
}
