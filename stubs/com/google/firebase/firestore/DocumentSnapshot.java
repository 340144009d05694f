// Stand-in for firebase-firestore's DocumentSnapshot (Java, so Kotlin callers can use both data and getData()).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() { return id; }

    public boolean exists() { return data != null; }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() { return (Map<String, Object>) copy(data); }

    /**
     * An empty field path gives null in this stub, unlike Firestore, which throws
     * IllegalArgumentException.
     */
    public Object get(String field) {
        Object value = data;
        for (String key : field.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return copy(value);
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(copy(o));
            return list;
        }
        return value;
    }
}
