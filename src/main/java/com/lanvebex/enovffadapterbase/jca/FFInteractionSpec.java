package com.lanvebex.enovffadapterbase.jca;

import com.lanvebex.enovfederationserver.FFRequest;

import javax.resource.cci.InteractionSpec;

/**
 * The interaction spec of the federation adapters: it carries the request to run.
 */
public class FFInteractionSpec implements InteractionSpec {

    private FFRequest request;

    /**
     * The request is kept as given, not copied.
     */
    public FFInteractionSpec(FFRequest request) {
        this.request = request;
    }

    public FFRequest getRequest() {
        return request;
    }
}
