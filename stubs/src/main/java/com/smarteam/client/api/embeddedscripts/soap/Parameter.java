// Stand-in (stubs/) for the SmarTeam client API, which no registry serves: a named value handed to
// a script, which reads it as Context.Params(name).
package com.smarteam.client.api.embeddedscripts.soap;

public class Parameter {

    final String name;
    final Object value;

    public Parameter(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
