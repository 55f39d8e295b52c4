/*
 * Stand-in for Realm's RealmList (see Realm.java): a plain list kept inside a stored object.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
