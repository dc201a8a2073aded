package com.lanvebex.enovffadapterbase.jca;

import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.util.FFLogWriter;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;

/**
 * An action of an adapter: runs one request through the interaction's connection and fills the
 * output group.
 */
public interface actionObject {

    /**
     * The output group is filled in place, and failures are reported as ResourceException.
     */
    void process(Interaction interaction, FFRequest request, FFGroup output, boolean verbose, boolean debug,
        FFLogWriter log) throws ResourceException;
}
