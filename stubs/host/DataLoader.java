// Loads the launcher's seed data (stubs/data/firestore.json) into the Firestore stand-in through its public API.
// File shape: { "<collection>": { "<docId>": { fields..., "$collections": { "<sub>": { "<docId>": {...} } } } } }.
// Tagged values: {"$geo":[lat,lng]} -> GeoPoint, {"$ref":"coll/doc/..."} -> DocumentReference,
// {"$date": ms or ISO-8601 string} -> java.util.Date. Whole numbers become Long, JSON arrays Lists, objects Maps.
package host;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataLoader {
    public static final String DEFAULT_FILE = "stubs/data/firestore.json";

    private DataLoader() {}

    public static void load() throws IOException, JSONException { load(DEFAULT_FILE); }

    public static void load(String file) throws IOException, JSONException {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        for (Iterator<String> it = root.keys(); it.hasNext(); ) {
            String name = it.next();
            writeCollection(db.collection(name), root.getJSONObject(name));
        }
    }

    private static void writeCollection(CollectionReference collection, JSONObject docs) throws JSONException {
        for (Iterator<String> it = docs.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject fields = docs.getJSONObject(id);
            DocumentReference doc = collection.document(id);
            JSONObject subs = (JSONObject) fields.remove("$collections");
            doc.set(toMap(fields));
            if (subs != null) for (Iterator<String> s = subs.keys(); s.hasNext(); ) {
                String sub = s.next();
                writeCollection(doc.collection(sub), subs.getJSONObject(sub));
            }
        }
    }

    private static Map<String, Object> toMap(JSONObject o) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            map.put(k, value(o.get(k)));
        }
        return map;
    }

    private static Object value(Object v) throws JSONException {
        if (v == JSONObject.NULL) return null;
        if (v instanceof Integer) return ((Integer) v).longValue();
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(value(a.get(i)));
            return list;
        }
        if (!(v instanceof JSONObject)) return v;
        JSONObject o = (JSONObject) v;
        if (o.has("$geo")) return new GeoPoint(o.getJSONArray("$geo").getDouble(0), o.getJSONArray("$geo").getDouble(1));
        if (o.has("$ref")) return reference(o.getString("$ref"));
        if (o.has("$date")) {
            Object d = o.get("$date");
            return d instanceof Number ? new Date(((Number) d).longValue()) : Date.from(Instant.parse((String) d));
        }
        return toMap(o);
    }

    /** Builds a DocumentReference by walking collection/document pairs of the path. */
    private static DocumentReference reference(String path) {
        String[] parts = path.split("/");
        DocumentReference ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i + 1 < parts.length; i += 2) ref = ref.collection(parts[i]).document(parts[i + 1]);
        return ref;
    }
}
