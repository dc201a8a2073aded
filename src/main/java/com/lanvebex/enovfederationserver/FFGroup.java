/*
 * Holds one federation group whose type starts as OBJECTS, becomes DATA through the data
 * constructor, and can be set to STATUS with setType. The fields are independent, so a group can
 * carry objects, a status and data at once, and toXML writes all of them that are present.
 * statusCode is always written, as 0 when it was never set, while statusMsg and data are left out
 * when null.
 */
package com.lanvebex.enovfederationserver;

import java.util.Vector;

/**
 * A group of the federation server: the objects of a response, its status, or a file's data.
 */
public class FFGroup extends FFBase {

    public static final String Type_Status = "STATUS";
    public static final String Type_Data = "DATA";

    private String name;
    private String type = "OBJECTS";
    private int statusCode;
    private String statusMsg;
    private Vector objects = new Vector();
    private FFData data;

    public FFGroup() {
    }

    public FFGroup(String name, FFData data) {
        this.name = name;
        this.data = data;
        this.type = Type_Data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Integer.parseInt turns "1" into 1; a null or non-numeric string throws NumberFormatException
     * and leaves the code unchanged.
     */
    public void setStatusCode(String statusCode) {
        this.statusCode = Integer.parseInt(statusCode);
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public void addObject(FFObject object) {
        objects.add(object);
    }

    public Vector getObjects() {
        return objects;
    }

    public FFData getData() {
        return data;
    }

    public void setData(FFData data) {
        this.data = data;
    }

    public String toXML() {
        return "<FFGroup name=\"" + escape(name) + "\" type=\"" + escape(type) + "\" statusCode=\"" + statusCode + "\""
            + (statusMsg == null ? "" : " statusMsg=\"" + escape(statusMsg) + "\"") + ">" + toXML(objects)
            + (data == null ? "" : data.toXML()) + "</FFGroup>";
    }
}
