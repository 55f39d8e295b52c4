/*
 * Stand-in for Realm's RealmQuery (see Realm.java): matches the stored objects of one class by
 * the value of a model field.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        fields.add(fieldName);
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        // A snapshot, unlike Realm's live results that follow later writes.
        RealmResults<E> results = new RealmResults<>(realm);
        for (Object object : realm.objects(clazz)) {
            if (matches(object)) {
                results.add(clazz.cast(object));
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private boolean matches(Object object) {
        for (int i = 0; i < fields.size(); i++) {
            if (!Objects.equals(fieldValue(object, fields.get(i)), values.get(i))) {
                return false;
            }
        }
        return true;
    }

    static Object fieldValue(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when a stored object is checked, so equalTo accepts an unknown name, which
        // Realm rejects at once.
        throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass());
    }
}
