// Stand-in for Realm's RealmQuery (io.realm:realm-android-library), whose native engine cannot
// load on this JVM: filters and orders the kept objects by their fields, read through reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final List<E> found;

    RealmQuery(List<E> all) {
        this.found = all;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        found.removeIf(object -> !Objects.equals(read(object, fieldName), value));
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> order = Comparator.comparing(object -> (Comparable) read(object, fieldName));
        found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return this;
    }

    /**
     * Realm's findAll gives live results that follow later writes; this stub copies what was
     * found, so later additions and deletions leave it unchanged.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(new ArrayList<>(found));
    }

    public E findFirst() {
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return found.size();
    }

    private static Object read(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName, e);
        }
    }
}
