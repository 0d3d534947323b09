/*
 * Pairs a group name with its DbSchema and, through HistoryObject, gets the generated _id and the
 * _c value of PersistentObject. createDefault needs only the name and attaches a fresh default
 * schema.
 */
package com.nordalio.discovergrok.db.data;

/**
 * A named group whose configuration holds the data schema.
 */
@SuppressWarnings("UnusedDeclaration")
public class Group extends HistoryObject {

    private String name;
    private DbSchema dbSchema;

    public Group() {
    }

    public Group(String New, DbSchema dbSchema) {
        this.name = New;
        this.dbSchema = dbSchema;
    }

    public String getName() {
        return name;
    }

    public void setName(String New) {
        this.name = New;
    }

    public DbSchema getDbSchema() {
        return dbSchema;
    }

    public void setDbSchema(DbSchema New) {
        this.dbSchema = New;
    }

    @Override
    public String toString() {
        // _id and _c are private in PersistentObject, so they are read through the inherited
        // getters.
        return String.format(
                "Group [name=%s, dbSchema=%s, _id()=%s, _c()=%s]",
                name, dbSchema, get_id(), get_c());
    }

    /**
     * Create a group with a default parameter set.
     */
    public static Group createDefault(String padName) {
        return new Group(padName, DbSchema.createDefault());
    }
}
