package com.nordalio.discovergrok.db.data;

/**
 * Represents an object that needs history recording.
 */
@SuppressWarnings("UnusedDeclaration")
public class HistoryObject extends PersistentObject {

    public HistoryObject() {
    }

    /**
     * A copy made here gets a fresh _id; only _c is kept.
     */
    public HistoryObject(HistoryObject object) {
        super(object);
    }
}
