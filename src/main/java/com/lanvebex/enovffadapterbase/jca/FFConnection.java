package com.lanvebex.enovffadapterbase.jca;

import javax.resource.spi.ManagedConnection;

/**
 * Base of the federation adapters' connection handles, each made by its managed connection.
 */
public abstract class FFConnection {

    /**
     * The managed connection is not kept by this base.
     */
    protected FFConnection(ManagedConnection mc) {
    }
}
