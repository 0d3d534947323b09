package com.nordalio.discovergrok.db.data;

/**
 * One field of a DbSchema: its name, its type and whether a value is required.
 */
public class Field {

    private String name;
    private String type;
    private Boolean required;

    public Field() {
    }

    public Field(String name, String type, Boolean required) {
        this.name = name;
        this.type = type;
        this.required = required;
    }

    /**
     * The one field of a new schema, the item's name.
     */
    public static Field createDefault() {
        return new Field("Name", "Text", Boolean.TRUE);
    }

    @Override
    public String toString() {
        return "Field{name=" + name + ", type=" + type + ", required=" + required + "}";
    }
}
