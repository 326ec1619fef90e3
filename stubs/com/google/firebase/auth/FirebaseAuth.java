// Stand-in for Firebase Auth's FirebaseAuth: holds the signed-in user in memory. Signing in
// takes a phone credential with the right code; listeners hear of every sign-in and sign-out
// (and once when added) on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Memory only: a new process starts signed out, whereas Firebase Auth persists the user.
     */
    private volatile FirebaseUser user;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return user; }

    public String getUid() {
        FirebaseUser u = user;
        return u == null ? null : u.getUid();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) { listeners.remove(listener); }

    public void signOut() {
        user = null;
        for (AuthStateListener l : listeners) tell(l);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String number = credential instanceof PhoneAuthCredential ? ((PhoneAuthCredential) credential).verifiedNumber() : null;
        // Non-phone credentials always fail here; Firebase Auth accepts other providers'
        // credentials too.
        if (number == null) return Tasks.forException(new FirebaseException("invalid code"));
        FirebaseUser u = new FirebaseUser(number);
        user = u;
        for (AuthStateListener l : listeners) tell(l);
        return Tasks.forResult(new AuthResult(u));
    }

    private void tell(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> { if (listeners.contains(listener)) listener.onAuthStateChanged(this); });
    }
}
