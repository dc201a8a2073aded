// Stand-in (stubs/) for the SmarTeam client API, which no registry serves: the record list a script
// fills (SmRecList.SmRecordList) and hands back; its columns are its records' columns.
package com.smarteam.client.api.recordlist;

import com.smarteam.client.api.embeddedscripts.soap.ComMember;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MutableRecordList implements IRecordList {

    private final List<SmRecord> records = new ArrayList<SmRecord>();

    /** Adds an empty record and gives its index. */
    @ComMember
    public int addRecord() {
        records.add(new SmRecord());
        return records.size() - 1;
    }

    /** Copies the columns and values of the data into the record at the index. */
    @ComMember
    public void copySmRecord(Object data, int index) {
        records.get(index).values.putAll(((SmRecord) data).values);
    }

    public IRecordList getRecordList() {
        return this;
    }

    public IColumns getColumns() {
        Set<String> names = new LinkedHashSet<String>();
        for (int i = 0; i < records.size(); i++) {
            names.addAll(records.get(i).values.keySet());
        }
        final List<String> columns = new ArrayList<String>(names);
        return new IColumns() {
            public int size() {
                return columns.size();
            }

            public Object get(final int index) {
                return new IColumn() {
                    public String getName() {
                        return columns.get(index);
                    }

                    public Class getType() {
                        return String.class;
                    }
                };
            }
        };
    }

    public Iterator getIterator(boolean flag) {
        final IColumns columns = getColumns();
        List<IRecord> rows = new ArrayList<IRecord>();
        for (int i = 0; i < records.size(); i++) {
            final SmRecord record = records.get(i);
            rows.add(new IRecord() {
                public Object getValue(int index) {
                    return record.valueAsString(((IColumn) columns.get(index)).getName());
                }
            });
        }
        return rows.iterator();
    }
}
