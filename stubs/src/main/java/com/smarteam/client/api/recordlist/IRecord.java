// Stand-in (stubs/) for the SmarTeam client API, which no registry serves: a record of a record
// list, its values by column index.
package com.smarteam.client.api.recordlist;

public interface IRecord {

    Object getValue(int index);
}
