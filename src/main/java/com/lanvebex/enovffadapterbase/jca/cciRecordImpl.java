/*
 * Wraps the response of one interaction. Each record starts with its own empty FFGroup, reached
 * through getGroup, which an action fills and a caller reads. Name and description are plain
 * settable fields.
 */
package com.lanvebex.enovffadapterbase.jca;

import com.lanvebex.enovfederationserver.FFGroup;

import javax.resource.cci.Record;

/**
 * The record of the federation adapters: it holds the response group of an interaction.
 */
public class cciRecordImpl implements Record {

    private String name;
    private String description;
    private FFGroup group = new FFGroup();

    public cciRecordImpl(String name) {
        this.name = name;
    }

    public FFGroup getGroup() {
        return group;
    }

    public String getRecordName() {
        return name;
    }

    public void setRecordName(String name) {
        this.name = name;
    }

    public String getRecordShortDescription() {
        return description;
    }

    public void setRecordShortDescription(String description) {
        this.description = description;
    }

    /**
     * Record extends Cloneable, so super.clone succeeds. The copy is shallow and shares the
     * FFGroup with the original, so a change to one group shows in both.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
