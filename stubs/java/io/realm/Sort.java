// Stand-in for Realm's Sort (io.realm:realm-android-library), whose native engine cannot load
// on this JVM.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
