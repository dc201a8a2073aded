/*
 * Holds a user and password. equals compares both with null-safe checks, while hashCode uses only
 * the user, so specs that differ only in password are unequal but share a hash, which still keeps
 * the equals and hashCode contract.
 */
package com.lanvebex.enovffadapterbase.jca;

import javax.resource.cci.ConnectionSpec;

/**
 * The user and password an application asks a connection for.
 */
public class FFConnectionSpec implements ConnectionSpec {

    private String user;
    private String password;

    public FFConnectionSpec(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean equals(Object o) {
        if (!(o instanceof FFConnectionSpec)) {
            return false;
        }
        FFConnectionSpec other = (FFConnectionSpec) o;
        return same(user, other.user) && same(password, other.password);
    }

    public int hashCode() {
        // A null user hashes to 0, matching the null handling in same.
        return user == null ? 0 : user.hashCode();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
