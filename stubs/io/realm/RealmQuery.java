package io.realm;

/**
 * Stand-in for Realm's RealmQuery over the in-memory store of {@link Realm}.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public E findFirst() {
        return realm.first(clazz);
    }
}
