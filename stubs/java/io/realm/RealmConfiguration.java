// Stand-in for Realm's RealmConfiguration (io.realm:realm-android-library), whose native engine
// cannot load on this JVM: it names the file the objects are saved to.
package io.realm;

public class RealmConfiguration {
    final String fileName;

    private RealmConfiguration(String fileName) {
        this.fileName = fileName;
    }

    public static class Builder {
        public RealmConfiguration build() {
            return new RealmConfiguration("default.realm");
        }
    }
}
