// Stand-in (stubs/) for the SmarTeam client API, which no registry serves: a column of a record
// list, with its name and the type of its values.
package com.smarteam.client.api.recordlist;

public interface IColumn {

    String getName();

    Class getType();
}
