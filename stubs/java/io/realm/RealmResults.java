/*
 * Stand-in for Realm's RealmResults (see Realm.java): the objects a query found, as a list that
 * can be sorted by a model field or deleted from the store.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RealmResults<E> extends ArrayList<E> {

    private final Realm realm;

    RealmResults(Realm realm) {
        this.realm = realm;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName) {
        RealmResults<E> sorted = new RealmResults<>(realm);
        sorted.addAll(this);
        Collections.sort(sorted, Comparator.comparing(
                object -> (Comparable) RealmQuery.fieldValue(object, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return sorted;
    }

    public boolean deleteAllFromRealm() {
        boolean deleted = false;
        for (E object : this) {
            deleted |= realm.objects(object.getClass()).removeIf(stored -> stored == object);
        }
        clear();
        return deleted;
    }
}
