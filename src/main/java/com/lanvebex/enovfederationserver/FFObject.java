package com.lanvebex.enovfederationserver;

import java.util.Vector;

/**
 * An object of a class of the application, with its attributes.
 */
public class FFObject extends FFBase {

    private String className;
    private String app;
    private Vector atts = new Vector();

    public FFObject(String className) {
        this.className = className;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void addAtt(FFAtt att) {
        atts.add(att);
    }

    public Vector getAtts() {
        return atts;
    }

    /** The value of the named attribute, or null where the object has none. */
    public String getAttValue(String name) {
        // Where names repeat, the first matching attribute wins.
        for (int i = 0; i < atts.size(); i++) {
            FFAtt att = (FFAtt) atts.get(i);
            if (att.getName().equals(name)) {
                // A matching attribute added without a value, as a name-only FFAtt is, makes this
                // throw NullPointerException.
                return att.getValue().getValue();
            }
        }
        return null;
    }

    public String toXML() {
        // A null app is written as an empty attribute.
        return "<FFObject class=\"" + escape(className) + "\" app=\"" + escape(app) + "\">" + toXML(atts) + "</FFObject>";
    }
}
