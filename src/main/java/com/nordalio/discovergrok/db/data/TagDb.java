/*
 * Holds one tag store in memory: a version, the Group with its schema, the TaggedObjects, and the
 * ObjectSets that refer to those objects by id. Lookups scan the lists in order, by index, EPC, id
 * or set name. The mutators change the stored lists in place, so the lists must be mutable and
 * non-null. nukeTag keeps the two lists in step: it first removes the object's id from every set
 * and drops the sets this leaves empty, then removes the tagged objects. The list getters return
 * an empty list for null, but the other methods read the fields directly.
 */
package com.nordalio.discovergrok.db.data;

import android.util.Log;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Represents a main store of tagged records.
 */
@SuppressWarnings("UnusedDeclaration")
public class TagDb {

    private static final String TAG = "TagDb";

    private int version;
    private Group group;
    private List<TaggedObject> taggedObjects;
    private List<ObjectSet> objectSets;

    public TagDb() {
    }

    public TagDb(int version, Group group, List<TaggedObject> taggedObjects,
            List<ObjectSet> objectSets) {
        this.version = version;
        this.group = group;
        this.taggedObjects = taggedObjects;
        this.objectSets = objectSets;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int New) {
        this.version = New;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group New) {
        this.group = New;
    }

    public List<TaggedObject> getTaggedObjects() {
        // When the field is set, this returns the live list, so changes made through it reach the
        // store; null gives an immutable empty list.
        return listOrEmpty(taggedObjects);
    }

    public void setTaggedObjects(List<TaggedObject> New) {
        this.taggedObjects = New;
    }

    public List<ObjectSet> getObjectSets() {
        return listOrEmpty(objectSets);
    }

    public void setObjectSets(List<ObjectSet> New) {
        this.objectSets = New;
    }

    public ObjectSet getObjectSet(String name) {
        // The first set whose name equals the argument wins, compared case-sensitively; returns
        // null when no set matches.
        for (ObjectSet objectSet : objectSets) {
            if (objectSet.getName().equals(name)) {
                return objectSet;
            }
        }
        return null;
    }

    public boolean nameCollision(ObjectSet objectSet) {
        ObjectSet found = getObjectSet(objectSet.getName());
        if (found == null) {
            return false;
        }
        // A name match counts as a collision only when the match has a different _id. A set
        // checked against its own stored entry gives false; another set named the same, for
        // example id 4 against id 7, gives true.
        return found.get_id() != objectSet.get_id();
    }

    public void updateObjectSet(ObjectSet objectSet) {
        Preconditions.checkNotNull(objectSet);
        ListIterator<ObjectSet> iterator = objectSets.listIterator();
        while (iterator.hasNext()) {
            ObjectSet existingObjectSet = iterator.next();
            if (existingObjectSet.get_id() == objectSet.get_id()) {
                // Replaces the set in place, so it keeps its position; only the first set with a
                // matching _id is replaced, and a miss only logs a warning.
                iterator.set(objectSet);
                return;
            }
        }
        Log.w(TAG,
                String.format(
                        "Unable to replace ObjectSet %s; _id %d not found.",
                        objectSet.getName(), objectSet.get_id()));
    }

    public void deleteObjectSet(int objectSetId) {
        ListIterator<ObjectSet> iterator = objectSets.listIterator();
        while (iterator.hasNext()) {
            ObjectSet existingObjectSet = iterator.next();
            if (existingObjectSet.get_id() == objectSetId) {
                // Removes only the first set with that _id; a miss logs a warning instead of
                // throwing.
                iterator.remove();
                return;
            }
        }
        Log.w(TAG,
                String.format(
                        "Unable to delete ObjectSet; _id %d not found.",
                        objectSetId));
    }

    @Override
    public String toString() {
        // Tagged objects are left out of the text.
        return String.format(
                "TagDb [version=%s, group=%s, objectSets=%s]",
                version, group, objectSets);
    }

    /**
     * @return the number of tagged objects in this DB.
     */
    public int size() {
        // A null list counts as 0, so getTag(int) returns null for every index until tagged
        // objects are set.
        return (taggedObjects != null ? taggedObjects.size() : 0);
    }

    /**
     * @return the tagged object at the given index, or null if out-of-range.
     */
    public TaggedObject getTag(int index) {
        if (index < 0 || index >= size()) {
            return null;
        }
        return taggedObjects.get(index);
    }

    /**
     * @return the tagged object with the given tag EPC, or null if it does not exist.
     */
    public TaggedObject getTag(String epc) {
        for (TaggedObject taggedObject : taggedObjects) {
            // Compares by calling equals on each stored EPC; the first match wins.
            if (taggedObject.getEpc().equals(epc)) {
                return taggedObject;
            }
        }
        return null;
    }

    /**
     * @return the tagged object with the given object identifier, or null if not found.
     */
    public TaggedObject getTagFromId(Integer object_id) {
        for (TaggedObject taggedObject : taggedObjects) {
            // intValue unboxes the argument, so ids are compared as numbers and not by Integer
            // identity.
            if (taggedObject.get_id() == object_id.intValue()) {
                return taggedObject;
            }
        }
        return null;
    }

    private static <T> List<T> listOrEmpty(List<T> list) {
        return (list == null ? Collections.<T>emptyList() : list);
    }

    /**
     * Remove all traces of a tagged object.
     */
    public void nukeTag(TaggedObject taggedObject) {
        if (taggedObject == null) {
            return;
        }
        Iterator<ObjectSet> objectSetIterator = objectSets.iterator();
        while (objectSetIterator.hasNext()) {
            ObjectSet objectSet = objectSetIterator.next();
            // removeObject matches by id value. A set is dropped only when this call removed
            // something and left it empty, so sets that were already empty stay.
            boolean removed = objectSet.removeObject(taggedObject.get_id());
            if (removed && objectSet.isEmpty()) {
                Log.i(TAG, String.format(
                        "Removed last tag from %s; removing object set.",
                        objectSet.getName()));
                // Removing through the iterator avoids the ConcurrentModificationException a plain
                // list remove would cause during the loop.
                objectSetIterator.remove();
            }
        }
        Iterator<TaggedObject> taggedObjectIterator = taggedObjects.iterator();
        while (taggedObjectIterator.hasNext()) {
            TaggedObject checkTaggedObject = taggedObjectIterator.next();
            // Tagged objects are matched by EPC, not _id, so every object with the same EPC is
            // removed, while sets were cleared only of the given object's id.
            if (checkTaggedObject.getEpc().equals(taggedObject.getEpc())) {
                taggedObjectIterator.remove();
            }
        }
    }

    public ObjectSet addNewSet(String setName, List<TaggedObject> setTags) {
        // A duplicate name throws IllegalArgumentException before anything changes.
        if (getObjectSet(setName) != null) {
            throw new IllegalArgumentException("Already a Set in the DB with name: " + setName);
        }
        // The new set gets the next generated id and copies the ids of setTags.
        ObjectSet objectSet = new ObjectSet(setName, setTags);
        objectSets.add(objectSet);
        return objectSet;
    }

    public void addNewTag(TaggedObject taggedObject) {
        Preconditions.checkNotNull(taggedObject);
        // Appends without checking for a duplicate EPC or id.
        taggedObjects.add(taggedObject);
    }
}
