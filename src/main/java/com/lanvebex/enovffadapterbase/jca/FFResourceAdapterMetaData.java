/*
 * Returns fixed answers about the adapter: its name, vendor and versions as constant strings,
 * FFInteractionSpec as the only supported interaction spec, support for execute both with and
 * without an output record, and no local transaction demarcation.
 */
package com.lanvebex.enovffadapterbase.jca;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * What the federation adapter tells of itself.
 */
public class FFResourceAdapterMetaData implements ResourceAdapterMetaData {

    public String getAdapterVersion() {
        return "1.0";
    }

    public String getAdapterVendorName() {
        return "Lanvebex";
    }

    public String getAdapterName() {
        return "Federation adapter for SmarTeam";
    }

    public String getAdapterShortDescription() {
        return "Runs federation server requests on a SmarTeam server.";
    }

    public String getSpecVersion() {
        return "1.0";
    }

    public String[] getInteractionSpecsSupported() {
        // The name is read from the class object, so it follows any rename or move of
        // FFInteractionSpec.
        return new String[] {FFInteractionSpec.class.getName()};
    }

    public boolean supportsExecuteWithInputAndOutputRecord() {
        return true;
    }

    public boolean supportsExecuteWithInputRecordOnly() {
        return true;
    }

    public boolean supportsLocalTransactionDemarcation() {
        // This agrees with SpiLocalTransactionImpl, whose begin, commit and rollback all throw.
        return false;
    }
}
