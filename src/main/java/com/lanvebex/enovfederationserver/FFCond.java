/*
 * Builds a condition tree: addAtt and addCond append terms and nested conditions and return the
 * same object, so calls can be chained. toXML writes the type, then every attribute term, then
 * every nested condition, each in the order it was added.
 */
package com.lanvebex.enovfederationserver;

import java.util.Vector;

/**
 * A condition: its attribute terms and nested conditions, joined by ALL (and) or ANY (or).
 */
public class FFCond extends FFBase {

    private String type;
    private Vector atts = new Vector();
    private Vector conds = new Vector();

    public FFCond(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Vector getAtts() {
        return atts;
    }

    public Vector getConds() {
        return conds;
    }

    public FFCond addAtt(FFAtt att) {
        atts.add(att);
        return this;
    }

    public FFCond addCond(FFCond cond) {
        conds.add(cond);
        return this;
    }

    public String toXML() {
        return "<FFCond type=\"" + escape(type) + "\">" + toXML(atts) + toXML(conds) + "</FFCond>";
    }
}
