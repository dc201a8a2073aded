package com.lanvebex.enovffadapterbase.jca;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;

/**
 * Base of the federation adapters' managed connections: it keeps the credential the connection was
 * made with.
 */
public abstract class FFManagedConnection {

    private PasswordCredential passCred;

    /**
     * Only the credential is kept; the factory, request info and transaction flags are not stored
     * by this base.
     */
    protected FFManagedConnection(ManagedConnectionFactory mcf, PasswordCredential passCred,
        ConnectionRequestInfo info, boolean supportsXA, boolean supportsLocalTx) {
        this.passCred = passCred;
    }

    public PasswordCredential getPasswordCredential() {
        return passCred;
    }
}
