/*
 * Collects a request piece by piece before it is run, with no checks on any setter. Outputs are
 * grouped in a map from class name to a Vector of name-only attributes. The three maps are
 * LinkedHashMaps, so toXML writes params, per-class outputs and named conditions in the order they
 * were first added. toXML emits Params, Outputs, Inputs, the main condition, NamedConds and the
 * input group, in that order, and skips the condition and group when they are null.
 */
package com.lanvebex.enovfederationserver;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A request of the federation server to an adapter: the action to run on a target class, its input
 * parameters and attributes, the outputs asked for (kept per class), its conditions and an input
 * group carrying a file.
 */
public class FFRequest extends FFBase {

    private String action;
    private String target;
    private String app;
    private String outputName;
    private Map inputParams = new LinkedHashMap();
    private Map outputAtts = new LinkedHashMap();
    private Vector inputAtts = new Vector();
    private FFCond condition;
    private Map namedConds = new LinkedHashMap();
    private FFGroup inputGroup;

    public FFRequest(String action, String target) {
        this.action = action;
        this.target = target;
    }

    public String getAction() {
        return action;
    }

    public String getTarget() {
        return target;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    /**
     * The default is returned both when the name was never set and when it was set to null.
     */
    public String getInputParamValue(String name, String defaultValue) {
        String value = (String) inputParams.get(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Setting a name again replaces its value, but the entry keeps its first position in the XML.
     */
    public void setInputParam(String name, String value) {
        inputParams.put(name, value);
    }

    /** All the outputs asked for, of every class. */
    public Vector getOutputAtts() {
        // Joins the per-class Vectors in the order their classes were first added; two
        // addOutputAtt calls on Document give those two outputs first, followed by any other
        // class's.
        Vector all = new Vector();
        for (Iterator i = outputAtts.values().iterator(); i.hasNext();) {
            all.addAll((Vector) i.next());
        }
        return all;
    }

    /** The outputs asked for on the given class. */
    public Vector getOutputAtts(String className) {
        // An unknown class yields a fresh empty Vector that is not stored, so adding to it leaves
        // the request unchanged; a known class yields the stored Vector itself.
        Vector atts = (Vector) outputAtts.get(className);
        return atts == null ? new Vector() : atts;
    }

    public void addOutputAtt(String className, String attName) {
        // The Vector is created on a class's first output so that later outputs of that class
        // append to it; the same name added twice is kept twice.
        if (!outputAtts.containsKey(className)) {
            outputAtts.put(className, new Vector());
        }
        ((Vector) outputAtts.get(className)).add(new FFAtt(attName));
    }

    public Vector getInputAtts() {
        return inputAtts;
    }

    public void addInputAtt(FFAtt att) {
        inputAtts.add(att);
    }

    public FFCond getCondition() {
        return condition;
    }

    public void setCondition(FFCond condition) {
        this.condition = condition;
    }

    public FFCond getNamedCond(String name) {
        return (FFCond) namedConds.get(name);
    }

    /**
     * A second condition under the same name replaces the first.
     */
    public void setNamedCond(String name, FFCond cond) {
        namedConds.put(name, cond);
    }

    public FFGroup getInputGroup() {
        return inputGroup;
    }

    public void setInputGroup(FFGroup inputGroup) {
        this.inputGroup = inputGroup;
    }

    public String toXML() {
        // escape turns a null action, target, app or outputName into an empty attribute value.
        StringBuffer sb = new StringBuffer("<FFRequest action=\"" + escape(action) + "\" target=\"" + escape(target)
            + "\" app=\"" + escape(app) + "\" outputName=\"" + escape(outputName) + "\">");
        for (Iterator i = inputParams.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sb.append("<Param name=\"" + escape((String) e.getKey()) + "\">" + escape((String) e.getValue()) + "</Param>");
        }
        for (Iterator i = outputAtts.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sb.append("<Outputs class=\"" + escape((String) e.getKey()) + "\">" + toXML((Vector) e.getValue()) + "</Outputs>");
        }
        // Inputs is written even when there are no input attributes, as an empty element.
        sb.append("<Inputs>" + toXML(inputAtts) + "</Inputs>");
        if (condition != null) {
            sb.append(condition.toXML());
        }
        for (Iterator i = namedConds.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sb.append("<NamedCond name=\"" + escape((String) e.getKey()) + "\">" + ((FFCond) e.getValue()).toXML() + "</NamedCond>");
        }
        if (inputGroup != null) {
            sb.append(inputGroup.toXML());
        }
        return sb.append("</FFRequest>").toString();
    }
}
