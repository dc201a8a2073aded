// Stand-in (stubs/) for the SmarTeam client API, which no registry serves: a URL value of a record.
package com.smarteam.client.api;

public class URL {

    private final String url;

    public URL(String url) {
        this.url = url;
    }

    public String toString() {
        return url;
    }
}
