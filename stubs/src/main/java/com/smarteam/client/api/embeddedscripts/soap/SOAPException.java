// Stand-in (stubs/) for the SmarTeam client API, which no registry serves: a failure reported by
// the server.
package com.smarteam.client.api.embeddedscripts.soap;

public class SOAPException extends Exception {

    public SOAPException(String message) {
        super(message);
    }
}
