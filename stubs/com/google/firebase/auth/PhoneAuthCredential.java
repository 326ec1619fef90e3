// Stand-in for Firebase Auth's PhoneAuthCredential: a verification id with the code typed in;
// valid only if it is the code the PhoneAuthProvider stand-in sent for that id.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    private final String verificationId, code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }

    /** The verified phone number, or null when the code is wrong. */
    String verifiedNumber() {
        String[] sent = verificationId == null ? null : PhoneAuthProvider.SENT.get(verificationId);
        return sent != null && sent[1].equals(code) ? sent[0] : null;
    }
}
