// Stand-in for Realm's RealmResults (io.realm:realm-android-library), whose native engine cannot
// load on this JVM: the objects a query found, in its order.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    RealmResults(List<E> found) {
        super(found);
    }
}
