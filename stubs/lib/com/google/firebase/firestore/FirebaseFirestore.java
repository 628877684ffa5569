// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore client), which no
// registry here serves. Firestore is a server; this stand-in keeps each collection in the app's own
// storage instead: files/firestore/<collection>.json, one JSON object that maps every document id
// to the document's fields. Only the members the app calls: getInstance() and collection(String).
package com.google.firebase.firestore;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

public class FirebaseFirestore {

    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static FirebaseFirestore instance;

    private final SecureRandom random = new SecureRandom();

    private FirebaseFirestore() {
    }

    /**
     * No setup is needed here; the real getInstance throws unless Firebase was initialized.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Stores the fields as a new document of the collection and returns the document's new id. */
    synchronized String addDocument(String collection, Map<String, Object> data)
            throws IOException, JSONException {
        File dir = new File(currentApplication().getFilesDir(), "firestore");
        File file = new File(dir, collection + ".json");
        JSONObject documents = file.exists() ? new JSONObject(read(file)) : new JSONObject();
        String id;
        do {
            id = newId();
        } while (documents.has(id));
        // Values become JSON here; Firestore keeps typed values such as timestamps.
        documents.put(id, new JSONObject(data));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(documents.toString().getBytes(StandardCharsets.UTF_8));
        }
        return id;
    }

    /**
     * The running application, found through the platform's ActivityThread, since the app asks for
     * the instance without a Context. It is looked up on every write, so the documents always go to
     * the storage of the application that runs now.
     */
    private static Context currentApplication() throws IOException {
        Object app;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException("No running application", e);
        }
        if (app == null) {
            throw new IOException("No running application");
        }
        return (Context) app;
    }

    private String newId() {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    private static String read(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < bytes.length) {
                int r = in.read(bytes, n, bytes.length - n);
                if (r < 0) break;
                n += r;
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
