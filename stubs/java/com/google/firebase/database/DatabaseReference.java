// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        // No check for the characters Firebase forbids in keys ('.', '#', '$', '[' and ']'), which
        // make Firebase throw.
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return FirebaseDatabase.lastKey(path);
    }

    /** Writes the value (null removes it); the write is done when this returns. */
    public Task<Void> setValue(Object value) {
        // The task is already complete on return, unlike Firebase, whose task finishes only once
        // the server has committed the write.
        database.write(path, ValueMapper.toPlain(value));
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, null, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, null, false);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(path, null, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(path, listener);
    }
}
