package com.lanvebex.enovfederationserver;

/**
 * Base of the federation server's request and response elements: each writes itself as plain XML.
 */
public abstract class FFBase {

    public abstract String toXML();

    /** Escapes text for use in XML content and attribute values. */
    protected static String escape(String text) {
        // Null is written as empty text, so a missing value and an empty value give the same XML.
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            // Both kinds of quote are escaped, so the result fits either attribute delimiter; for
            // example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Writes the XML of each element of the list, in order. */
    protected static String toXML(java.util.List elements) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.size(); i++) {
            // Every element must be an FFBase, otherwise the cast throws ClassCastException.
            sb.append(((FFBase) elements.get(i)).toXML());
        }
        return sb.toString();
    }
}
