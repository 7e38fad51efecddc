package io.realm;

/**
 * Stand-in for Realm's RealmObject (Realm's native library loads only on Android): an object read
 * through a Realm instance stays valid until that instance is closed.
 */
public abstract class RealmObject {

    Realm realm;

    public final boolean isValid() {
        return realm == null || !realm.isClosed();
    }
}
