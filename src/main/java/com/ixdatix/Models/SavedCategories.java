/*
 * Realm-stored object holding two lists, one of category title strings and one of integer ids,
 * both created empty by the constructor.
 */
package com.ixdatix.Models;

import io.realm.RealmList;
import io.realm.RealmObject;

public class SavedCategories extends RealmObject {

    public RealmList<String> titles;
    public RealmList<Integer> ids;

    public SavedCategories(){
        titles = new RealmList<>();
        ids = new RealmList<>();

    }
}
