package com.lanvebex.enovffadapterbase.jca;

/**
 * Base of the federation adapters' managed connection factories: it keeps the deploy-time DEBUG,
 * VERBOSE and LOGFILE properties.
 */
public abstract class FFManagedConnectionFactory {

    protected boolean debug;
    protected boolean verbose;
    protected String logFile;

    public void setDEBUG(String value) {
        // Only "true", in any letter case, turns the flag on; any other value, including null,
        // turns it off. The same rule applies to VERBOSE.
        debug = "true".equalsIgnoreCase(value);
    }

    public void setVERBOSE(String value) {
        verbose = "true".equalsIgnoreCase(value);
    }

    public void setLOGFILE(String name) {
        logFile = name;
    }
}
