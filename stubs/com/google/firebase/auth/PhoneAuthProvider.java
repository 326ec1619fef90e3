// Stand-in for Firebase Auth's PhoneAuthProvider: instead of an SMS it logs a random 6-digit
// code with android.util.Log.i under LOG_TAG ("Verification code for <number>: <code>") and
// reports onCodeSent on the main looper; malformed numbers get onVerificationFailed.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.firebase.FirebaseException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    public static final String LOG_TAG = "PhoneAuthStandIn";

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, String[]> SENT = new ConcurrentHashMap<>(); // verification id -> {number, code}

    public static PhoneAuthProvider getInstance() { return INSTANCE; }

    /**
     * Ignores timeout, unit and activity and logs the code instead of sending an SMS, so
     * onVerificationCompleted is never called here, unlike Firebase, which can verify instantly or
     * by auto-retrieval within the timeout.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{8,15}")) {
            FirebaseException e = new FirebaseException("Invalid phone number: " + phoneNumber);
            main.post(() -> callbacks.onVerificationFailed(e));
            return;
        }
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        String verificationId = UUID.randomUUID().toString();
        SENT.put(verificationId, new String[] {phoneNumber, code});
        Log.i(LOG_TAG, "Verification code for " + phoneNumber + ": " + code);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {}

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }

    public static class ForceResendingToken {
        ForceResendingToken() {}
    }
}
