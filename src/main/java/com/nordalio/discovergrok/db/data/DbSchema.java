/*
 * Holds the schema settings of a tag store: two Boolean flags, a retirement string, two lists of
 * Field entries and three Integer order lists. The no-argument constructor leaves every field null
 * until a setter runs. The all-argument constructor and the setters store the given lists by
 * reference, so edits to a list a caller passed in or got back change the schema. createDefault
 * builds a complete starting schema, and Group.createDefault attaches one to each new group.
 */
package com.nordalio.discovergrok.db.data;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes the data schema of a Tag DB.
 */
@SuppressWarnings("UnusedDeclaration")
public class DbSchema {

    private Boolean images;
    private Boolean multiple;
    private String retirement;
    private List<Field> fields;
    private List<Field> historyFields;
    /**
     * The three order lists hold Integer entries; createDefault sets each one to the single value
     * 0, next to a fields list with one entry.
     */
    private List<Integer> tagOrder;
    private List<Integer> viewOrder;
    private List<Integer> reportOrder;

    public DbSchema() {
    }

    public DbSchema(Boolean images, Boolean multiple, String retirement, List<Field> fields,
            List<Field> historyFields,
            List<Integer> tagOrder, List<Integer> viewOrder, List<Integer> reportOrder) {
        this.images = images;
        this.multiple = multiple;
        this.retirement = retirement;
        this.fields = fields;
        this.historyFields = historyFields;
        this.tagOrder = tagOrder;
        this.viewOrder = viewOrder;
        this.reportOrder = reportOrder;
    }

    public Boolean getImages() {
        return images;
    }

    public void setImages(Boolean New) {
        this.images = New;
    }

    public Boolean getMultiple() {
        return multiple;
    }

    public void setMultiple(Boolean New) {
        this.multiple = New;
    }

    /**
     * The intended fate of associated objects when they are removed from the tag store.
     */
    public String getRetirement() {
        return retirement;
    }

    public void setRetirement(String New) {
        this.retirement = New;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> New) {
        this.fields = New;
    }

    public List<Field> getHistoryFields() {
        return historyFields;
    }

    public void setHistoryFields(List<Field> New) {
        this.historyFields = New;
    }

    public List<Integer> getTagOrder() {
        return tagOrder;
    }

    public void setTagOrder(List<Integer> New) {
        this.tagOrder = New;
    }

    public List<Integer> getViewOrder() {
        return viewOrder;
    }

    public void setViewOrder(List<Integer> New) {
        this.viewOrder = New;
    }

    public List<Integer> getReportOrder() {
        return reportOrder;
    }

    /**
     * Unlike the other list setters, this one takes only an ArrayList, so a caller holding another
     * List type must copy it into an ArrayList first.
     */
    public void setReportOrder(ArrayList<Integer> New) {
        this.reportOrder = New;
    }

    @Override
    public String toString() {
        // String.format prints null fields as "null", so this works on a schema built with the
        // no-argument constructor.
        return String.format(
                "DbSchema [" +
                        "images=%s, " +
                        "multiple=%s, " +
                        "retirement=%s, " +
                        "fields=%s, " +
                        "historyFields=%s, " +
                        "tagOrder=%s, " +
                        "viewOrder=%s, " +
                        "reportOrder=%s" +
                        "]",
                images, multiple, retirement, fields, historyFields, tagOrder, viewOrder,
                reportOrder);
    }

    /**
     * Create a tag data set schema with default fields.
     */
    public static DbSchema createDefault() {
        Boolean images = Boolean.TRUE;
        Boolean multiple = Boolean.FALSE;
        // ImmutableList rejects changes, so adding to the default schema's lists throws
        // UnsupportedOperationException; to change them, replace them through the setters.
        List<Field> fields = ImmutableList.of(
                Field.createDefault()
        );
        // Collections.emptyList is also immutable, so the same rule holds for the default history
        // fields.
        List<Field> historyFields = Collections.emptyList();
        List<Integer> tagOrder = ImmutableList.of(0);
        List<Integer> viewOrder = ImmutableList.of(0);
        List<Integer> reportOrder = ImmutableList.of(0);
        // "sell" is the default retirement value; the flags default to images on and multiple off.
        return new DbSchema(
                images, multiple, "sell",
                fields, historyFields,
                tagOrder, viewOrder, reportOrder
        );
    }
}
