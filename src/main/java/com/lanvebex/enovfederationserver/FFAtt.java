package com.lanvebex.enovfederationserver;

/**
 * A named attribute: an output asked for (name only), an input to set, a condition term, or an
 * attribute of a result object.
 */
public class FFAtt extends FFBase {

    private String name;
    private FFValue value;

    /**
     * Name-only form, used for the outputs asked for; toXML then writes no FFValue element.
     */
    public FFAtt(String name) {
        this(name, (FFValue) null);
    }

    /**
     * A plain string value always gets the EQ operator.
     */
    public FFAtt(String name, String value) {
        this(name, new FFValue(value, "EQ"));
    }

    public FFAtt(String name, FFValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public FFValue getValue() {
        return value;
    }

    public String toXML() {
        return "<FFAtt name=\"" + escape(name) + "\">" + (value == null ? "" : value.toXML()) + "</FFAtt>";
    }
}
