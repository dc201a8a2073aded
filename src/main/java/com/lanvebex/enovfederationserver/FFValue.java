package com.lanvebex.enovfederationserver;

/**
 * The value of an attribute with its operator (EQ, NE, GT, LT, GE, LE or LK); a condition compares
 * with it, an input sets it.
 */
public class FFValue extends FFBase {

    private String value;
    private String oper;

    public FFValue(String value, String oper) {
        this.value = value;
        this.oper = oper;
    }

    public String getValue() {
        return value;
    }

    public String getOper() {
        return oper;
    }

    public String toXML() {
        // A null operator or value is written as empty; the operator is not checked against the
        // listed set.
        return "<FFValue oper=\"" + escape(oper) + "\">" + escape(value) + "</FFValue>";
    }
}
