// Stand-in (stubs/) for the SmarTeam client API, which no registry serves: the data of an object,
// its values by column name.
package com.smarteam.client.api.recordlist;

import com.smarteam.client.api.embeddedscripts.soap.ComMember;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SmRecord {

    final Map<String, String> values = new LinkedHashMap<String, String>();

    public void put(String column, String value) {
        values.put(column, value);
    }

    /** The value of the column, named without regard to case; "" where it has none. */
    @ComMember
    public String valueAsString(String column) {
        for (Iterator<Map.Entry<String, String>> i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> e = i.next();
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue() == null ? "" : e.getValue();
            }
        }
        return "";
    }

    /** The value as a number, 0 where it is empty. */
    @ComMember
    public int valueAsInteger(String column) {
        String value = valueAsString(column).trim();
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }
}
