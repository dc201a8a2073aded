package com.lanvebex.enovffadapterbase.jca;

import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Base of the federation adapters' connection factories, made by their managed connection factory
 * with or without a connection manager.
 */
public abstract class FFConnectionFactory {

    /**
     * Neither argument is kept by this base.
     */
    protected FFConnectionFactory(ManagedConnectionFactory mcf, ConnectionManager cm) {
    }

    protected FFConnectionFactory(ManagedConnectionFactory mcf) {
    }
}
