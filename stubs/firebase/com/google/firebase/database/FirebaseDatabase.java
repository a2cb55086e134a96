// Stand-in for Firebase Realtime Database: one in-memory tree (nested sorted maps) kept while the
// process lives, with listeners called back on the main thread when data at or under their path changes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    // Firebase key order: keys that are 32-bit integers first, by value, then the rest as strings.
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    static final Map<String, Object> root = new TreeMap<>(KEY_ORDER);
    static final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static class Registration {
        final List<String> path;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last;

        Registration(List<String> path, ValueEventListener valueListener, ChildEventListener childListener) {
            this.path = path;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?([1-9][0-9]{0,9}|0)")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            out.put((String) e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static void set(List<String> path, Object value) {
        synchronized (root) {
            if (path.isEmpty()) {
                root.clear();
                // A value that is not a map just empties the tree here, while the library stores
                // such a value at the root.
                if (value instanceof Map) root.putAll((Map<String, Object>) value);
            } else {
                Map<String, Object> node = root;
                List<Map<String, Object>> parents = new ArrayList<>();
                for (String key : path.subList(0, path.size() - 1)) {
                    parents.add(node);
                    Object next = node.get(key);
                    if (!(next instanceof Map)) {
                        if (value == null) return;
                        next = new TreeMap<String, Object>(KEY_ORDER);
                        node.put(key, next);
                    }
                    node = (Map<String, Object>) next;
                }
                String last = path.get(path.size() - 1);
                if (value != null) {
                    node.put(last, value);
                } else {
                    node.remove(last);
                    for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                        parents.get(i).remove(path.get(i));
                        node = parents.get(i);
                    }
                }
            }
            for (Registration r : registrations) {
                Object now = copy(get(root, r.path));
                if (now == null ? r.last != null : !now.equals(r.last)) {
                    dispatch(r, r.last, now);
                    r.last = now;
                }
            }
        }
    }

    static void register(Registration r) {
        synchronized (root) {
            r.last = copy(get(root, r.path));
            registrations.add(r);
            dispatch(r, null, r.last);
        }
    }

    static void unregister(List<String> path, Object listener) {
        synchronized (root) {
            for (Iterator<Registration> i = registrations.iterator(); i.hasNext(); ) {
                Registration r = i.next();
                // Callbacks already posted for this listener still run after it is removed here,
                // whereas the library drops events for a removed listener.
                if ((r.childListener == listener || r.valueListener == listener) && r.path.equals(path)) i.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void dispatch(final Registration r, Object before, final Object after) {
        final DatabaseReference ref = new DatabaseReference(r.path);
        if (r.valueListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    r.valueListener.onDataChange(new DataSnapshot(ref, after));
                }
            });
            return;
        }
        final Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new TreeMap<String, Object>();
        final TreeMap<String, Object> now = after instanceof Map ? (TreeMap<String, Object>) after : new TreeMap<String, Object>();
        for (final Map.Entry<?, ?> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        r.childListener.onChildRemoved(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
                    }
                });
            }
        }
        for (final Map.Entry<String, Object> e : now.entrySet()) {
            final String key = e.getKey();
            final String previous = now.lowerKey(key);
            final boolean added = !old.containsKey(key);
            if (added || !e.getValue().equals(old.get(key))) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        DataSnapshot child = new DataSnapshot(ref.child(key), e.getValue());
                        if (added) r.childListener.onChildAdded(child, previous);
                        else r.childListener.onChildChanged(child, previous);
                    }
                });
            }
        }
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
