/*
 * Stand-in for Realm (io.realm), whose native store cannot load on the JVM under Robolectric. It
 * keeps the objects of each class in memory, one store for each database file (the files dir of
 * the Context given to init plus the configuration's name), for as long as the process lives.
 * Only the members that the app calls are here.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, Map<Class<?>, List<Object>>> STORES = new HashMap<>();
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final Map<Class<?>, List<Object>> store;

    private Realm(Map<Class<?>, List<Object>> store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (filesDir == null || defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init and setDefaultConfiguration first");
        }
        String path = new File(filesDir, defaultConfiguration.getName()).getPath();
        Map<Class<?>, List<Object>> store = STORES.get(path);
        if (store == null) {
            store = new HashMap<>();
            STORES.put(path, store);
        }
        return new Realm(store);
    }

    List<Object> objects(Class<?> clazz) {
        List<Object> objects = store.get(clazz);
        if (objects == null) {
            objects = new ArrayList<>();
            store.put(clazz, objects);
        }
        return objects;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (Realm.class) {
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.newInstance();
            insert(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " needs a public no-argument constructor", e);
        }
    }

    public void insert(RealmObject object) {
        objects(object.getClass()).add(object);
    }

    @Override
    public void close() {
    }
}
