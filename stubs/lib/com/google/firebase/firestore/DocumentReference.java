// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore client): the
// reference to a stored document, of which the app reads only the id.
package com.google.firebase.firestore;

public class DocumentReference {

    private final String id;

    DocumentReference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
