// Stand-in for the cloud realtime database: an immutable copy of one node of the JSON tree.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    /** Copy of the node taken when the snapshot was made; null when the node is absent. */
    private final JsonNode node;

    DataSnapshot(String key, JsonNode node) {
        this.key = key;
        this.node = node;
    }

    /** The last path segment; null for the root. */
    @Nullable
    public String getKey() {
        return key;
    }

    /**
     * Objects come back as HashMap, arrays as ArrayList, numbers as Long or Double; null when the
     * node is absent.
     */
    @Nullable
    public Object getValue() {
        return toPlain(node);
    }

    /** The value converted by Jackson, e.g. getValue(String.class). */
    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        // Conversion uses Jackson's default mapper here. It throws on a property the target class
        // lacks, while the SDK's own mapper only logs a warning.
        return FirebaseDatabase.MAPPER.convertValue(getValue(), valueType);
    }

    /** The entries of an object, or the items of an array keyed by their index. */
    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        // Children come in stored order, which is insertion or file order for objects. The SDK
        // orders them by key, with numeric keys first.
        List<DataSnapshot> children = new ArrayList<>();
        if (node != null && node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (!field.getValue().isNull()) {
                    children.add(new DataSnapshot(field.getKey(), field.getValue()));
                }
            }
        } else if (node != null && node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                if (!node.get(i).isNull()) {
                    children.add(new DataSnapshot(String.valueOf(i), node.get(i)));
                }
            }
        }
        return children;
    }

    private static Object toPlain(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isObject()) {
            Map<String, Object> map = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                map.put(field.getKey(), toPlain(field.getValue()));
            }
            return map;
        }
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonNode item : node) {
                list.add(toPlain(item));
            }
            return list;
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.doubleValue();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        return node.asText();
    }
}
