package com.lanvebex.enovffadapterbase.jca;

import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

/**
 * Carries an application's connection spec to the managed connection factory; two are equal when
 * their specs are.
 */
public class FFConnectionRequestInfo implements ConnectionRequestInfo {

    private ConnectionSpec spec;

    public FFConnectionRequestInfo(ConnectionSpec spec) {
        this.spec = spec;
    }

    public ConnectionSpec getConnectionSpec() {
        return spec;
    }

    /**
     * Equality and the hash code follow the spec, so two infos whose specs have the same user and
     * password match.
     */
    public boolean equals(Object o) {
        return o instanceof FFConnectionRequestInfo && spec.equals(((FFConnectionRequestInfo) o).spec);
    }

    public int hashCode() {
        return spec.hashCode();
    }
}
