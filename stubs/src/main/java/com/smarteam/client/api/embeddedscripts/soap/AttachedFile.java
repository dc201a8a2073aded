// Stand-in (stubs/) for the SmarTeam client API, which no registry serves: a file sent along with a
// script.
package com.smarteam.client.api.embeddedscripts.soap;

public class AttachedFile {

    final String path;

    public AttachedFile(String path) {
        this.path = path;
    }

    public String toString() {
        return path;
    }
}
