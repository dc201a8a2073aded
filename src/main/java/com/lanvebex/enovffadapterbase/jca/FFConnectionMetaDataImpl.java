package com.lanvebex.enovffadapterbase.jca;

import javax.resource.cci.ConnectionMetaData;

/**
 * The EIS product and the user of a connection, as its managed connection has them.
 */
public class FFConnectionMetaDataImpl implements ConnectionMetaData {

    private FFManagedConnectionMetaDataImpl metaData;

    /**
     * Every value is read through the managed connection's metadata, so both report the same
     * product and user.
     */
    public FFConnectionMetaDataImpl(FFManagedConnection mc) {
        metaData = new FFManagedConnectionMetaDataImpl(mc);
    }

    public String getEISProductName() {
        return metaData.getEISProductName();
    }

    public String getEISProductVersion() {
        return metaData.getEISProductVersion();
    }

    public String getUserName() {
        return metaData.getUserName();
    }
}
