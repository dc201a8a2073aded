/*
 * Resolves and compares the PasswordCredential a managed connection is made with.
 * getPasswordCredential prefers the container's Subject and otherwise builds a credential from the
 * application's FFConnectionSpec. isPasswordCredentialEqual compares two credentials by user and
 * by password content.
 */
package com.lanvebex.enovffadapterbase.jca;

import java.util.Arrays;
import java.util.Iterator;

import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Credential helpers of the federation adapters.
 */
public class Util {

    /**
     * With a Subject, its private PasswordCredential for this factory; without one, a credential
     * built from the request info's spec, or none without request info.
     */
    public static PasswordCredential getPasswordCredential(ManagedConnectionFactory mcf, Subject subject,
        ConnectionRequestInfo info) {
        if (subject != null) {
            for (Iterator i = subject.getPrivateCredentials(PasswordCredential.class).iterator(); i.hasNext();) {
                PasswordCredential pc = (PasswordCredential) i.next();
                // Only a credential tied to this exact factory is accepted. A Subject that holds
                // none gives null, and the request info is then never consulted.
                if (mcf.equals(pc.getManagedConnectionFactory())) {
                    return pc;
                }
            }
            return null;
        }
        // Request info of another type, or none at all, gives no credential.
        if (!(info instanceof FFConnectionRequestInfo)) {
            return null;
        }
        ConnectionSpec spec = ((FFConnectionRequestInfo) info).getConnectionSpec();
        if (!(spec instanceof FFConnectionSpec)) {
            return null;
        }
        FFConnectionSpec ffSpec = (FFConnectionSpec) spec;
        // PasswordCredential needs a char array, so a null password becomes an empty one: the spec
        // ("admin", null) gives user admin with an empty password.
        String password = ffSpec.getPassword() == null ? "" : ffSpec.getPassword();
        PasswordCredential pc = new PasswordCredential(ffSpec.getUser(), password.toCharArray());
        // The credential is tied to this factory, the same link the Subject branch checks for.
        pc.setManagedConnectionFactory(mcf);
        return pc;
    }

    /** Both absent, or the same user and password. */
    public static boolean isPasswordCredentialEqual(PasswordCredential a, PasswordCredential b) {
        if (a == null || b == null) {
            return a == b;
        }
        String userA = a.getUserName();
        // The passwords are char arrays, whose equals compares identity, so Arrays.equals compares
        // their content instead.
        return (userA == null ? b.getUserName() == null : userA.equals(b.getUserName()))
            && Arrays.equals(a.getPassword(), b.getPassword());
    }
}
