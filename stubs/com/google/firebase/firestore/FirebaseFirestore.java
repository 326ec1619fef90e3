// Stand-in for Cloud Firestore's FirebaseFirestore: a thread-safe in-memory document store.
// Writes apply at once on the calling thread; snapshot listeners get their events posted to
// the main looper. reset() is the hook for tests and the launcher to empty it between runs.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, Map<String, Object>> docs = new HashMap<>(); // path -> fields, never mutated once stored
    private final List<Listener> listeners = new ArrayList<>();

    public static FirebaseFirestore getInstance() { return INSTANCE; }

    /** Drops every document and every snapshot listener. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.docs.clear();
            for (Listener l : INSTANCE.listeners) l.active = false;
            INSTANCE.listeners.clear();
        }
    }

    public CollectionReference collection(String path) { return new CollectionReference(path); }

    synchronized Map<String, Object> read(String path) { return docs.get(path); }

    /** Stores (replacing, or deep-merging when merge), or deletes when data is null, then tells the listeners. */
    @SuppressWarnings("unchecked")
    synchronized void write(String path, Map<String, ?> data, boolean merge) {
        Map<String, Object> doc = data == null ? null : (Map<String, Object>) Values.copy(data);
        if (doc != null && merge && docs.containsKey(path)) {
            Map<String, Object> old = (Map<String, Object>) Values.copy(docs.get(path));
            Values.merge(old, doc);
            doc = old;
        }
        if (doc == null) docs.remove(path); else docs.put(path, doc);
        for (Listener l : listeners) l.update(path, doc);
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Listener l = new Listener(query, listener);
        List<Map.Entry<String, Map<String, Object>>> hits = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet())
            if (query.matches(e.getKey(), e.getValue())) hits.add(e);
        Collections.sort(hits, query.order());
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : hits) {
            l.seen.put(e.getKey(), e.getValue());
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, new QueryDocumentSnapshot(e.getKey(), e.getValue())));
        }
        listeners.add(l);
        l.post(changes);
        return l;
    }

    /** Reports the document now (a missing one as not existing), then after every change to it. */
    synchronized ListenerRegistration listen(String path, EventListener<DocumentSnapshot> listener) {
        DocumentListener l = new DocumentListener(path, listener);
        listeners.add(l);
        l.report(docs.get(path));
        return l;
    }

    private class Listener implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> target;
        final Map<String, Map<String, Object>> seen = new HashMap<>(); // documents the listener was last told about
        volatile boolean active = true;

        Listener(Query query, EventListener<QuerySnapshot> target) {
            this.query = query;
            this.target = target;
        }

        void update(String path, Map<String, Object> doc) {
            Map<String, Object> old = seen.get(path);
            DocumentChange.Type type;
            if (query.matches(path, doc)) {
                if (doc.equals(old)) return;
                type = old == null ? DocumentChange.Type.ADDED : DocumentChange.Type.MODIFIED;
                seen.put(path, doc);
            } else {
                if (old == null) return;
                type = DocumentChange.Type.REMOVED;
                seen.remove(path);
                doc = old;
            }
            post(Collections.singletonList(new DocumentChange(type, new QueryDocumentSnapshot(path, doc))));
        }

        void post(List<DocumentChange> changes) {
            final QuerySnapshot snapshot = new QuerySnapshot(changes, seen.isEmpty());
            new Handler(Looper.getMainLooper()).post(() -> { if (active) target.onEvent(snapshot, null); });
        }

        @Override public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) { listeners.remove(this); }
        }
    }

    private class DocumentListener extends Listener {
        final String path;
        final EventListener<DocumentSnapshot> documentTarget;
        Map<String, Object> last; // the document as last reported, null when missing

        DocumentListener(String path, EventListener<DocumentSnapshot> target) {
            super(null, null);
            this.path = path;
            this.documentTarget = target;
        }

        @Override void update(String changed, Map<String, Object> doc) {
            if (changed.equals(path) && !Objects.equals(doc, last)) report(doc);
        }

        void report(Map<String, Object> doc) {
            last = doc;
            final DocumentSnapshot snapshot = new DocumentSnapshot(path, doc);
            new Handler(Looper.getMainLooper()).post(() -> { if (active) documentTarget.onEvent(snapshot, null); });
        }
    }
}
