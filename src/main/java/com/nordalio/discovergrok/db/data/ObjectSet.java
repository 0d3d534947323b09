/*
 * Names a set and keeps the ids of its tagged objects, not the objects themselves. getName and
 * getObjects are aliases for the short-named accessors.
 */
package com.nordalio.discovergrok.db.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A logical container for several tagged objects.
 */
@SuppressWarnings("UnusedDeclaration")
public class ObjectSet extends GroupOwnedObject {

    // Short field names are the persisted keys: n is the set name, o the ids of its objects.
    private String n;
    private List<Integer> o;

    public ObjectSet() {
    }

    /**
     * Copies each tag's id in list order and keeps duplicates; a null list gives an empty id list
     * rather than a null one.
     */
    public ObjectSet(String n, List<TaggedObject> taggedObjects) {
        this.n = n;
        o = new ArrayList<>();
        if (taggedObjects != null) {
            for (TaggedObject tag : taggedObjects) {
                o.add(tag.get_id());
            }
        }
    }

    public ObjectSet(ObjectSet object) {
        super(object);
        n = object.getN();
        // The id list is copied, so changes to the copy do not reach the source.
        o = new ArrayList<>(object.o);
    }

    public String getN() {
        return n;
    }

    public String getName() {
        return getN();
    }

    public void setN(String New) {
        this.n = New;
    }

    public void setName(String New) {
        setN(New);
    }

    public List<Integer> getO() {
        return o;
    }

    public List<Integer> getObjects() {
        return getO();
    }

    public void setO(ArrayList<Integer> New) {
        this.o = New;
    }

    @Override
    public String toString() {
        return String.format("ObjectSet [%s, n=%s, o=%s]",
                super.toString(), n, o);
    }

    public boolean removeObject(Integer _id) {
        // Passing an Integer calls List.remove(Object), which removes the first equal id rather
        // than the element at that index, and returns false when the id is absent.
        return o.remove(_id);
    }

    public boolean isEmpty() {
        return (o == null || o.isEmpty());
    }

    public static ObjectSet identicalCopyOf(ObjectSet source) {
        ObjectSet copy = new ObjectSet(source);
        // Puts back the source's _id, which the copy constructor replaced; set_id also moves the
        // counter past it.
        copy.set_id(source.get_id());
        return copy;
    }
}
