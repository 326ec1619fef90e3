// Stand-in for Cloud Firestore's Query: equality filters and one ordering over the documents
// directly in one collection of the in-memory store, watched through snapshot listeners.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final String collection;
    private final List<Object[]> filters; // {field path, value}
    private final String orderField;
    private final boolean descending;

    Query(String collection, List<Object[]> filters, String orderField, boolean descending) {
        this.collection = collection;
        this.filters = filters;
        this.orderField = orderField;
        this.descending = descending;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[] {field, Values.copy(value)});
        return new Query(collection, f, orderField, descending);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(collection, filters, field, direction == Direction.DESCENDING);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.getInstance().listen(this, listener);
    }

    boolean matches(String path, Map<String, Object> data) {
        if (data == null || path.lastIndexOf('/') != collection.length() || !path.startsWith(collection)) return false;
        for (Object[] f : filters) if (!Objects.equals(Values.get(data, (String) f[0]), f[1])) return false;
        return true;
    }

    /** Orders {path, data} pairs by the order field (missing values first when ascending), then by path. */
    Comparator<Map.Entry<String, Map<String, Object>>> order() {
        return (a, b) -> {
            int c = orderField == null ? 0 : Values.compare(Values.get(a.getValue(), orderField), Values.get(b.getValue(), orderField));
            if (c == 0) c = a.getKey().compareTo(b.getKey());
            return descending ? -c : c;
        };
    }
}
