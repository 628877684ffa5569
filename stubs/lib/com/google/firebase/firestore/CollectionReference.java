// Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore client): add(Map)
// stores the document through FirebaseFirestore in the app's storage and answers with its new id
// through a play-services Task, whose listeners run on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class CollectionReference {

    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        TaskCompletionSource<DocumentReference> source = new TaskCompletionSource<>();
        try {
            // Complete on return; real Firestore completes after the server confirms.
            source.setResult(new DocumentReference(firestore.addDocument(path, data)));
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
