// Stand-in for Realm's RealmObject (io.realm:realm-android-library), whose native engine cannot
// load on this JVM. A managed object is a plain Java object kept by the Realm that created it.
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    public final void deleteFromRealm() {
        realm.delete(this);
    }
}
