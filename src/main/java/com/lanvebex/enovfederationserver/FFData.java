package com.lanvebex.enovfederationserver;

/**
 * The content of a file carried in a data group.
 */
public class FFData extends FFBase {

    private byte[] data;

    public FFData(byte[] data) {
        this.data = data;
    }

    /**
     * True whenever any content is held, whether or not that content is text.
     */
    public boolean isBinary() {
        return data != null;
    }

    public byte[] getData() {
        return data;
    }

    public String toXML() {
        // Null content is written as an empty element.
        return "<FFData encoding=\"base64\">" + (data == null ? "" : java.util.Base64.getEncoder().encodeToString(data))
            + "</FFData>";
    }
}
