// Stand-in for Cloud Firestore's DocumentReference: a path into the in-memory store; reads and
// writes happen at once on the calling thread and return already completed Tasks; snapshot
// listeners follow the document.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) { this.path = path; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public String getPath() { return path; }

    public CollectionReference collection(String name) { return new CollectionReference(path + "/" + name); }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(path, FirebaseFirestore.getInstance().read(path)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.getInstance().listen(path, listener);
    }

    public Task<Void> set(Map<String, ?> data) {
        FirebaseFirestore.getInstance().write(path, data, false);
        return Tasks.forResult(null);
    }

    /**
     * The options argument is ignored, so every call passes the same flag to write; Cloud
     * Firestore treats SetOptions.merge() and SetOptions.mergeFields(...) differently.
     */
    public Task<Void> set(Map<String, ?> data, SetOptions options) {
        FirebaseFirestore.getInstance().write(path, data, true);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseFirestore.getInstance().write(path, null, false);
        return Tasks.forResult(null);
    }

    @Override public boolean equals(Object o) { return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path); }

    @Override public int hashCode() { return path.hashCode(); }

    @Override public String toString() { return "DocumentReference(" + path + ")"; }
}
