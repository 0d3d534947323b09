/*
 * Adds two int values, _g and _u, to the _id and _c inherited through HistoryObject. The copy
 * constructor copies both and passes the source up the chain, where PersistentObject gives the
 * copy a new _id.
 */
package com.nordalio.discovergrok.db.data;

/**
 * Represents an object that is part of a group.
 */
@SuppressWarnings("UnusedDeclaration")
public class GroupOwnedObject extends HistoryObject {

    private int _g;
    private int _u;

    public GroupOwnedObject() {
    }

    public GroupOwnedObject(int New_g, int New_u) {
        this._g = New_g;
        this._u = New_u;
    }

    public GroupOwnedObject(GroupOwnedObject object) {
        super(object);
        this._g = object._g;
        this._u = object._u;
    }

    public int get_g() {
        return _g;
    }

    public void set_g(int New) {
        this._g = New;
    }

    public int get_u() {
        return _u;
    }

    public void set_u(int New) {
        this._u = New;
    }

    @Override
    public String toString() {
        return String.format("GroupOwnedObject [%s, _g=%s, _u=%s]",
                super.toString(), _g, _u);
    }
}
