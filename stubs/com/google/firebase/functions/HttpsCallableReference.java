// Stand-in for Cloud Functions' HttpsCallableReference: call() returns a completed Task that
// fails with "payment refused" unless FirebaseFunctions.paid is set.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) { this.name = name; }

    public Task<HttpsCallableResult> call(Object data) {
        if (!FirebaseFunctions.paid) return Tasks.forException(new FirebaseException("Payment was refused (" + name + ")"));
        return Tasks.forResult(new HttpsCallableResult(data));
    }
}
