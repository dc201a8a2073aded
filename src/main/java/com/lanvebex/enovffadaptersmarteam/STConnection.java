package com.lanvebex.enovffadaptersmarteam;

import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovffadapterbase.jca.FFConnection;
import com.lanvebex.enovffadapterbase.jca.FFConnectionMetaDataImpl;
import com.smarteam.client.api.embeddedscripts.soap.ConnectionModel;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.security.PasswordCredential;

public class STConnection extends FFConnection implements Connection
{
    private final static String ID =
	"$Id: STConnection.java,v 1.9 2002/10/29 16:32:21 devuser Exp $";

    private STManagedConnection mc;
    private boolean DEBUG = false;
    private boolean VERBOSE = false;
    private String LOGFILE = new String("C:\\temp\\ffConnection.log");
    private FFLogWriter logWriter;
    private String ProviderUrl;
    private String ServiceType;
    private String DirUser;
    private String DirCredentials;
    private String InitialFactory;
    


    /**
     * Constructor
     * The ManagedConnection is passed in, since
     * the ManagedConnection created it.
     */
    public STConnection(ManagedConnection mc)
    {
	// The default log writer is created first so the validity check can log before the factory's
	// log file is known.
	super(mc);
	logWriter = new FFLogWriter("");
	this.mc = (STManagedConnection)mc;
	// If the managed connection is invalid, construction stops here and the factory settings and
	// credentials are never read.
	try{checkIfValid();}
	catch(Exception e){ logWriter.println(e); return;}

	STManagedConnectionFactory mcf = (STManagedConnectionFactory)
	    ((STManagedConnection) mc).getManagedConnectionFactory();
	String loginfo = mcf.getLOGFILE();
	DEBUG = mcf.getDEBUG();
	VERBOSE = mcf.getVERBOSE();
	if (null != loginfo) 
	{
	    LOGFILE = loginfo;
	    logWriter = new FFLogWriter(LOGFILE);
	}

	if (DEBUG)
	    logWriter.println("STConnection:Constructor called");
	DirUser = mcf.getDirUser();
	if(DEBUG)
	    logWriter.println("STConnection: DirUser="+DirUser);
	    
	DirCredentials = mcf.getDirCredentials();
	if(DEBUG) 
	    logWriter.println("STConnection: DirCredentials="+(DirCredentials == null ? "null" : "****"));

	// check if we'll use credentials in the PasswordCredentials 
	// These credentials will override the credentials from within the resource adapter config
	PasswordCredential pc = ((STManagedConnection)mc).getPasswordCredential();
	// The credential's user and password are read even when UsePasswordCredential is neither
	// REQUIRED nor OPTIONAL; a null password array fails in the String constructor.
	String userarg = pc.getUserName();
	String passarg = new String(pc.getPassword());
	String UsePasswordCredential = mcf.getUsePasswordCredential();
	if (DEBUG)
	    logWriter.println("STConnection: bean credentials, user="+userarg+ 
			      " passwd received; they are to be the "+UsePasswordCredential+
			      " credentials");

	// REQUIRED always replaces the configured credentials; OPTIONAL replaces them only when a
	// non-empty user name was supplied.
	if (UsePasswordCredential != null && UsePasswordCredential.equalsIgnoreCase("REQUIRED"))
	{
	    DirUser = userarg;
	    DirCredentials = passarg;
	}
	else if (UsePasswordCredential != null && UsePasswordCredential.equalsIgnoreCase("OPTIONAL") && (userarg != null && userarg.length() > 0))
	{
	    DirUser = userarg;
	    DirCredentials = passarg;
	}
	return;
    }

    /*
     * The managedConnection is responsible for creating
     * one of these objects.
     * Hence it can give it a reference to itself and this
     * object can interact with its mc.  Specifically,
     * when this object closes, it tells the mc it is
     * finished rather than destroying the mc.
     */
    public ManagedConnection getManagedConnection()
    {
	if (DEBUG)
	    logWriter.println("STConnection.getManagedConnection called");
	return mc;
    }
 
   /**
     * Create an interaction - note that
     * interactions only stay around for the duration
     * of a single method - allowing this interaction
     * to hold a reference to the current connection.
     */
    public Interaction createInteraction() throws ResourceException
    {
	if (DEBUG)
	    logWriter.println("STConnection.createInteraction called");
	return new STInteraction(this);
    }


    /**
     * This is called when a connection is reusing a
     * ManagedConnection.  In order to be reused,
     * the ManagedConnection needs to add the given
     * Connection to its list, and this object needs
     * to keep a reference to that new connection.
     */
    void associateConnection(STManagedConnection mc)
	throws ResourceException
    {
	if (DEBUG)
	    logWriter.println("STConnection.associateConnection called");
	try
	{
	    checkIfValid();
	}catch (ResourceException e) {
	    throw new IllegalStateException("Connection is invalid");
	}
	// The connection is moved from its old managed connection to the new one before the reference
	// is switched, so it is never listed by both.
	this.mc.removeConnection(this);
	mc.addConnection(this);
	this.mc = mc;
    }


    /**
     * Tells this connection that its mc is no longer available
     * So there's no need to tell it this connection is closing.
     * This happens when the Managed Connection closes.
     */
    public void invalidate()
    {
	if (DEBUG)
	    logWriter.println("STConnection.invalidate called");
	// After invalidation, checkIfValid fails and close does nothing.
	mc = null;
    }

    /**
     * Used to raise an error if some method is
     * called on this connection when in an invalid state.
     */
    public void checkIfValid() throws ResourceException
    {
	if (DEBUG)
	    logWriter.println("STConnection.checkIfValid called");
	if (mc == null)
            throw new ResourceException("Connection is invalid");
    }

    /**
     * Returns the logging stream
     */
    public FFLogWriter getLogWriter() {
	return logWriter;
    }
    public boolean getDEBUG() {
	return DEBUG;
    }
    public boolean getVERBOSE() {
	return VERBOSE;
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException
    {
	throw new NotSupportedException("ResultSet is not supported.");
    }

    public ConnectionMetaData getMetaData() throws ResourceException
    {
	return new FFConnectionMetaDataImpl(mc);
    }

    public LocalTransaction getLocalTransaction() throws ResourceException
    {
	throw new ResourceException("Local Transaction not supported!!");
    }

    /**
     * The application makes this call to indicate
     * a close of the connection (and associated session, if any).
     * Calling this just notifies the mananger which notifies the
     * listener it's done. Actually closing the connection is up
     * to that listener.
     */
    public void close() throws ResourceException
    {
	if (DEBUG) 
	    logWriter.println("STConnection.closed called");
	// Closing twice is harmless: the second call finds mc null and returns.
	if (mc == null)
	    return;

	// send close event to listener (ConnectionManager)
	mc.removeConnection(this);
	// The close event is sent after the connection is removed from the managed connection, so the
	// listener sees it detached.
	mc.sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, this);	
	// Clearing mc makes this handle unusable and getSTContext returns null.
	mc = null;

	if (DEBUG)
	    logWriter.println("STConnection closed.");
    }


    private static String ident()
    {
        return ID;
    }

    public static void main(String[] argv)
    {
	return;
    }

    public ConnectionModel getSTContext()
	{
		if (DEBUG)
			logWriter.println("STConnection.getSTContext called");
        ConnectionModel ctx =null ;
        // Returns null once the connection is closed or invalidated, which callers treat as an
        // invalid connection.
        if (mc != null) {
			logWriter.println("STConnection.getSTContext - mc is NOT null");
            ctx = mc.getSTContext();
        }
		if (ctx == null)
			logWriter.println("STConnection.getSTContext - theCtx is null");
		return ctx;
    }

}
