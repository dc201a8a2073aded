// Stand-in (stubs/) for the SmarTeam client API, which no registry serves: the columns of a record
// list.
package com.smarteam.client.api.recordlist;

public interface IColumns {

    int size();

    /** The column at the index, an IColumn. */
    Object get(int index);
}
