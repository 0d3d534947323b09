/*
 * Gives every persistent object an int _id and a long _c. Ids come from one static AtomicInteger
 * shared by all subclasses. New and copied objects take the next counter value. An id set from
 * outside, through set_id or the id constructor, pushes the counter past that id.
 * ensureNextId(TagDb) walks a store's group, sets, set member ids and tagged objects, so ids
 * generated after it exceed every id found there.
 */
package com.nordalio.discovergrok.db.data;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Something that can have a persistent form.
 */
@SuppressWarnings("UnusedDeclaration")
public class PersistentObject {

    /**
     * Starts at Integer.MIN_VALUE, so the first generated id is -2147483648 and the ones after it
     * count up from there.
     */
    private static transient AtomicInteger sNextId = new AtomicInteger(Integer.MIN_VALUE);

    private int _id;
    private long _c;

    public PersistentObject() {
        _id = getNextId();
    }

    public PersistentObject(int New_id, long New_c) {
        set_id(New_id);
        this._c = New_c;
    }

    public PersistentObject(PersistentObject source) {
        // A copy takes a fresh id and only _c from the source.
        _id = getNextId();
        _c = source._c;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int New) {
        this._id = New;
        ensureNextId(New);
    }

    public long get_c() {
        return _c;
    }

    public void set_c(long New) {
        this._c = New;
    }

    /**
     * After a reset, generated ids can repeat ids already in use until ensureNextId runs again for
     * the live objects.
     */
    public static void resetNextId() {
        sNextId.set(Integer.MIN_VALUE);
    }

    /**
     * @return a thread-safe atomically created an increasing identifier number.
     */
    public static int getNextId() {
        return sNextId.getAndIncrement();
    }

    @Override
    public String toString() {
        return String.format("PersistentObject [_id=%s, _c=%s]",
                _id, _c);
    }

    public static void ensureNextId(TagDb tagDb) {
        if (tagDb == null) {
            return;
        }
        ensureNextId(tagDb.getGroup());
        ensureNextId(tagDb.getObjectSets());
        ensureNextIdForTaggedObjects(tagDb.getTaggedObjects());
    }

    private static void ensureNextIdForTaggedObjects(List<TaggedObject> objects) {
        for (TaggedObject object : objects) {
            ensureNextId(object);
        }
    }

    private static void ensureNextId(List<ObjectSet> objectSets) {
        for (ObjectSet set : objectSets) {
            ensureNextId(set);
            for (Integer object_id : set.getObjects()) {
                ensureNextId(object_id);
            }
        }
    }

    public static void ensureNextId(PersistentObject persistentObject) {
        ensureNextId(persistentObject._id);
    }

    public static void ensureNextId(int known_id) {
        // Get the next id that would be generated...
        boolean done = false;
        // Loops because compareAndSet fails if another thread changed the counter between get and
        // set. Example: with the counter at 5, known_id 9 sets it to 10, while known_id 3 leaves
        // it at 5. The counter is only ever raised here.
        while (!done) {
            int currentId = sNextId.get();
            if (currentId > known_id) {
                // Next id will not overrun the current known id.
                done = true;
            } else {
                int newValue = known_id + 1;
                done = sNextId.compareAndSet(currentId, newValue);
            }
        }
    }
}
