/*
 * Implements LocalTransaction so that a managed connection can hand one out, but begin, commit and
 * rollback each throw NotSupportedException. The managed connection passed to the constructor is
 * not kept.
 */
package com.lanvebex.enovffadapterbase.jca;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;

/**
 * Local transaction of a managed connection that supports them; the federation adapters support
 * none.
 */
public class SpiLocalTransactionImpl implements LocalTransaction {

    public SpiLocalTransactionImpl(ManagedConnection mc) {
    }

    public void begin() throws ResourceException {
        // No transaction is ever started, so callers meet this exception on their first call.
        throw new NotSupportedException("Local transaction not supported");
    }

    public void commit() throws ResourceException {
        throw new NotSupportedException("Local transaction not supported");
    }

    public void rollback() throws ResourceException {
        throw new NotSupportedException("Local transaction not supported");
    }
}
