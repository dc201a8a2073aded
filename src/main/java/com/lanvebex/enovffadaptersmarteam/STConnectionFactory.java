/*
 * Hands out ST connections by delegating to a JCA ConnectionManager. Each getConnection asks the
 * manager to allocate a connection from the stored ManagedConnectionFactory, with request info
 * built from a ConnectionSpec when one is given. The two-argument constructor falls back to
 * STConnectionManager when no manager is supplied. The one-argument constructor stores no manager,
 * so both getConnection variants then throw ResourceException. The class also keeps a JNDI
 * Reference and returns new record factory and metadata objects on each call.
 */
package com.lanvebex.enovffadaptersmarteam;

import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovffadapterbase.jca.FFConnectionFactory;
import com.lanvebex.enovffadapterbase.jca.FFConnectionRequestInfo;
import com.lanvebex.enovffadapterbase.jca.FFRecordFactory;
import com.lanvebex.enovffadapterbase.jca.FFResourceAdapterMetaData;

import java.io.Serializable;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

public class STConnectionFactory extends FFConnectionFactory 
                                   implements ConnectionFactory, 
                                              Serializable,
                                              Referenceable
{
    /**
     * Returned by ident and printed by main.
     */
    private final static String ID = 
	"$Id: STConnectionFactory.java,v 1.5 2002/10/29 16:32:21 devuser Exp $";

    private ManagedConnectionFactory mcf;
    private ConnectionManager cm;
    private Reference reference;
    private static boolean DEBUG = false;
    private static String LOGFILE = new String("C:\\temp\\ffConnection.log");
    private FFLogWriter logWriter = new FFLogWriter("");


    /**
     * Constructor provided for use with a ConnectionManager.
     * The managedConnectionFactory uses the given connection manager
     * to create connections.
     * If no ConnectionManager is given, an STConnectionManager is used.
     */
    public STConnectionFactory(ManagedConnectionFactory mcf, ConnectionManager cm)
    {
       // The superclass receives the manager as given, possibly null, while this class stores the
       // fallback.
       super(mcf,cm);
	this.mcf = mcf;

	// Substituting STConnectionManager for a null manager lets both getConnection methods allocate
	// connections.
	if (cm == null)
	    this.cm = new STConnectionManager();
	else 
	    this.cm = cm;
    }

    /**
     * Constructor for setting a ManagedConnectionFactory only.
     * Without a ConnectionManager, getConnection cannot
     * allocate connections.
     */
    public STConnectionFactory(ManagedConnectionFactory mcf)
    {
       super(mcf);
       this.mcf = mcf;
    }


    public Connection getConnection() throws ResourceException
    {
	Connection mc = null;
	if (DEBUG)
	    logWriter.println( "STConnectionFactory.getConnection called without Connection Spec!");

	if (cm == null) 
	{
	    throw new ResourceException("ConnectionManager instance cannot be determined.");
	} else {
	    if (DEBUG)
		logWriter.println( "STConnectionFactory.getConnection calling cm.allocateConnection");
	    // The manager returns Object, which is cast to Connection; null is passed as the
	    // connection request info.
	    mc = (Connection) cm.allocateConnection(mcf, null);
	}
	return mc;
    }

    /**
     * Like getConnection(), this overload needs a ConnectionManager.
     */
    public Connection getConnection(ConnectionSpec properties)
	throws ResourceException
    {
	Connection mc = null;
	// A null spec is rejected before the manager is checked, so with both null the error is
	// 'ConnectionSpec is required.'
	if (properties == null) 
	{
	    if (DEBUG)
		logWriter.println( "SampleConnectionFactory.getConnection null Connection Spec!");
	    throw new ResourceException("ConnectionSpec is required.");
	}
	else if (cm == null)
	{
	    throw new ResourceException("ConnectionManager instance cannot be determined.");
	}
	else  
	{
	    // The spec is wrapped so it can be passed to the manager as connection request info.
	    FFConnectionRequestInfo cxri = new FFConnectionRequestInfo(properties);
	    if (DEBUG)
		logWriter.println( "SampleConnectionFactory.getConnection" + 
				   "calling cm.allocateConnection ");
	    mc = (Connection) cm.allocateConnection(mcf, cxri);
	    if (DEBUG)
		logWriter.println( "after cm.allocateConnection ");
	}
	return mc;
    }


    public RecordFactory getRecordFactory() throws ResourceException
    {
	return new FFRecordFactory();
    }


    public ResourceAdapterMetaData getMetaData() throws ResourceException
    {
	return new FFResourceAdapterMetaData();
    }


    public void setReference(Reference reference) {
	// Stored for Referenceable; getReference returns null until this is called.
	this.reference = reference;
    }

    public Reference getReference() {
	return this.reference;
    }

    private static String ident() 
    {
        return ID;
    }

    public static void main(String[] argv)
    {
        System.out.println( ident() );
    }

}
