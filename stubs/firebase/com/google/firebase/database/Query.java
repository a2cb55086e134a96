// Stand-in for Firebase Realtime Database Query: a path in the in-memory tree that listeners attach to.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final List<String> path;

    Query(List<String> path) {
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.register(new FirebaseDatabase.Registration(path, listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.register(new FirebaseDatabase.Registration(path, null, listener));
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unregister(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unregister(path, listener);
    }
}
