package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm (its native library loads only on Android): one in-memory store for the
 * process, read and written through instances that are closed after use.
 */
public class Realm {

    private static final List<RealmObject> store = new ArrayList<>();

    private boolean closed;

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E copyToRealm(E object) {

        synchronized (store) {
            store.add(object);
        }
        object.realm = this;
        return object;
    }

    <E extends RealmObject> E first(Class<E> clazz) {

        synchronized (store) {
            for (RealmObject object : store) {
                if (clazz.isInstance(object)) {
                    object.realm = this;
                    return clazz.cast(object);
                }
            }
        }
        return null;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
