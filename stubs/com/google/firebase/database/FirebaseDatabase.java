// Stand-in for the cloud realtime database: a small JSON-tree store kept in memory.
// The tree is loaded once from the JSON file named by the system property firebase.database.file.
package com.google.firebase.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class FirebaseDatabase {

    /** System property naming the JSON file the tree is loaded from. */
    static final String FILE_PROPERTY = "firebase.database.file";

    static final ObjectMapper MAPPER = new ObjectMapper();

    private static FirebaseDatabase instance;

    /** The whole tree; every read and write synchronizes on it. */
    final ObjectNode root;

    private FirebaseDatabase(ObjectNode root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            // The tree lives only in memory. Writes never go back to the file or to any server and
            // are lost when the process ends, unlike the SDK, which syncs with the server.
            instance = new FirebaseDatabase(loadTree());
        }
        return instance;
    }

    /** An unset property, a missing file or a file whose root is not an object gives an empty tree. */
    private static ObjectNode loadTree() {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            return MAPPER.createObjectNode();
        }
        try {
            JsonNode tree = MAPPER.readTree(new File(path));
            return tree instanceof ObjectNode ? (ObjectNode) tree : MAPPER.createObjectNode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }
}
