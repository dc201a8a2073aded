package com.lanvebex.enovffadapterbase.jca;

import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;

/**
 * The EIS product and the user of a managed connection's credential.
 */
public class FFManagedConnectionMetaDataImpl implements ManagedConnectionMetaData {

    private FFManagedConnection mc;

    public FFManagedConnectionMetaDataImpl(FFManagedConnection mc) {
        this.mc = mc;
    }

    public String getEISProductName() {
        return "SmarTeam";
    }

    public String getEISProductVersion() {
        // The product version is always reported as empty.
        return "";
    }

    /** No limit is set on the number of connections. */
    public int getMaxConnections() {
        return 0;
    }

    public String getUserName() {
        PasswordCredential pc = mc.getPasswordCredential();
        // The user is null when the connection was made without a credential.
        return pc == null ? null : pc.getUserName();
    }
}
