package com.nordalio.discovergrok.db.data;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * A record having at least one value associated with a physical object with an RFID tag.
 */
@SuppressWarnings("UnusedDeclaration")
public class TaggedObject extends GroupOwnedObject {

    // Short field names are the persisted keys: e is the tag EPC, v the values, i the image flag.
    private String e;
    /**
     * The list passed in is stored as is, not copied.
     */
    private ArrayList<String> v;
    private Boolean i;

    public TaggedObject() {
    }

    public TaggedObject(String e,
            ArrayList<String> v, Boolean i) {
        this.e = e;
        this.v = v;
        this.i = i;
    }

    public TaggedObject(String e, String value, Boolean i) {
        this.e = e;
        // Lists.newArrayList gives a mutable one-element list, so setViewableTitle can replace it.
        this.v = Lists.<String>newArrayList(value);
        this.i = i;
    }

    public String getE() {
        return e;
    }

    public String getEpc() {
        return getE();
    }

    public void setE(String New) {
        this.e = New;
    }

    public ArrayList<String> getV() {
        return v;
    }

    public List<String> getValues() {
        return getV();
    }

    public void setV(ArrayList<String> New) {
        this.v = New;
    }

    public Boolean getI() {
        return i;
    }

    public boolean hasImage() {
        // A null flag counts as no image.
        return Boolean.TRUE.equals(i);
    }

    public void setI(Boolean New) {
        this.i = New;
    }

    @Override
    public String toString() {
        return String.format("TaggedObject [%s e=%s, v=%s, i=%s]",
                super.toString(), e, v, i);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TaggedObject)) {
            return false;
        }
        TaggedObject that = (TaggedObject) o;
        return (this.get_id() == that.get_id());
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use only _id.
        return get_id();
    }

    /**
     * Return the first value as a display title for the item identified by this tag.
     */
    public String getViewableTitle() {
        // Throws if there are no values or v is null.
        return v.get(0);
    }

    /**
     * Set the first value, used as the display title for the item identified by this tag.
     */
    public void setViewableTitle(String value) {
        // Replaces an existing first value and needs at least one value present; it never appends.
        v.set(0, value);
    }
}
