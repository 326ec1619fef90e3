// Stand-in for Firebase Auth's FirebaseUser: a phone-number user whose uid is derived from the
// number (the same number always gets the same uid). ID tokens are "<uid>.<random>".
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String uid, phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.uid = UUID.nameUUIDFromBytes(("phone:" + phoneNumber).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public String getUid() { return uid; }

    public String getPhoneNumber() { return phoneNumber; }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(uid + "." + UUID.randomUUID().toString().replace("-", "")));
    }
}
