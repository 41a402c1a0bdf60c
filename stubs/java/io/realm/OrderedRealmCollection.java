// Stand-in for Realm's OrderedRealmCollection (io.realm:realm-android-library), whose native
// engine cannot load on this JVM.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
