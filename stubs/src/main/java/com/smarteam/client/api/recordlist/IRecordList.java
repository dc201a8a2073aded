// Stand-in (stubs/) for the SmarTeam client API, which no registry serves: a list of records.
package com.smarteam.client.api.recordlist;

import java.util.Iterator;

public interface IRecordList {

    IColumns getColumns();

    /** The records, each an IRecord; the stand-in always goes forward. */
    Iterator getIterator(boolean flag);
}
