// Stand-in for the cloud realtime database: a path into the JSON tree of FirebaseDatabase.
// Reads take a copy of the node at call time; writes and removals change the tree at once.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /** The path may hold several segments separated by '/'. */
    public DatabaseReference child(@NonNull String pathString) {
        // This stub does not check the keys, while the SDK throws DatabaseException for a key
        // containing '.', '#', '$', '[' or ']'.
        List<String> segments = new ArrayList<>(Arrays.asList(path));
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return new DatabaseReference(database, segments.toArray(new String[0]));
    }

    /**
     * Stores a deep copy of the value; beans, lists, sets and maps go through Jackson to plain
     * objects, arrays, strings and numbers. Null removes the node.
     */
    public void setValue(Object value) {
        // Unlike the SDK, the write is synchronous and returns no Task. An empty map or list is
        // kept here as an empty node, where the SDK stores nothing.
        if (value == null) {
            removeValue();
            return;
        }
        JsonNode node = FirebaseDatabase.MAPPER.valueToTree(value);
        synchronized (database.root) {
            // Here a non-object value written at the root only clears the tree, where the SDK
            // would store it as the root's value.
            if (path.length == 0) {
                database.root.removeAll();
                if (node instanceof ObjectNode) {
                    database.root.setAll((ObjectNode) node);
                }
                return;
            }
            JsonNode parent = database.root;
            for (int i = 0; i < path.length - 1; i++) {
                JsonNode next = childOf(parent, path[i]);
                if (!(next instanceof ObjectNode)
                        && !(next instanceof ArrayNode && isIndex(path[i + 1], Integer.MAX_VALUE))) {
                    // Writing below a leaf, a missing node or an array by a non-index key turns
                    // the node into an object.
                    next = FirebaseDatabase.MAPPER.createObjectNode();
                    putChild(parent, path[i], next);
                }
                parent = next;
            }
            putChild(parent, path[path.length - 1], node);
        }
    }

    public void removeValue() {
        synchronized (database.root) {
            if (path.length == 0) {
                database.root.removeAll();
                return;
            }
            JsonNode parent = database.root;
            for (int i = 0; i < path.length - 1 && parent != null; i++) {
                parent = childOf(parent, path[i]);
            }
            String key = path[path.length - 1];
            if (parent instanceof ObjectNode) {
                ((ObjectNode) parent).remove(key);
            } else if (parent instanceof ArrayNode && isIndex(key, parent.size())) {
                ((ArrayNode) parent).setNull(Integer.parseInt(key));
            }
        }
    }

    /**
     * Takes a snapshot of the current value now and delivers it once on the main looper.
     */
    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        // onCancelled is never called by this stub, while the SDK calls it when the read is denied
        // or fails.
        JsonNode node;
        synchronized (database.root) {
            node = database.root;
            for (int i = 0; i < path.length && node != null; i++) {
                node = childOf(node, path[i]);
            }
            node = node == null ? null : node.deepCopy();
        }
        DataSnapshot snapshot = new DataSnapshot(path.length == 0 ? null : path[path.length - 1], node);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    /** The child under key, null when there is none; array items are reached by index keys. */
    private static JsonNode childOf(JsonNode parent, String key) {
        JsonNode child = null;
        if (parent instanceof ObjectNode) {
            child = parent.get(key);
        } else if (parent instanceof ArrayNode && isIndex(key, parent.size())) {
            child = parent.get(Integer.parseInt(key));
        }
        return child == null || child.isNull() ? null : child;
    }

    private static void putChild(JsonNode parent, String key, JsonNode child) {
        if (parent instanceof ObjectNode) {
            ((ObjectNode) parent).set(key, child);
        } else {
            // setValue only reaches an array with an index key.
            ArrayNode array = (ArrayNode) parent;
            int index = Integer.parseInt(key);
            while (array.size() <= index) {
                array.addNull();
            }
            array.set(index, child);
        }
    }

    private static boolean isIndex(String key, int size) {
        if (key.isEmpty() || key.length() > 9 || !key.chars().allMatch(Character::isDigit)) {
            return false;
        }
        return Integer.parseInt(key) < size;
    }
}
