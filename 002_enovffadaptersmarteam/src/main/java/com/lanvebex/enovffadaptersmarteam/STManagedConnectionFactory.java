package com.lanvebex.enovffadaptersmarteam;

import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovffadapterbase.jca.FFConnectionRequestInfo;
import com.lanvebex.enovffadapterbase.jca.FFConnectionSpec;
import com.lanvebex.enovffadapterbase.jca.FFManagedConnectionFactory;
import com.smarteam.client.api.embeddedscripts.SmarTeamConnectionString;
import com.smarteam.client.api.embeddedscripts.soap.ConnectionModel;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public class STManagedConnectionFactory extends FFManagedConnectionFactory
implements ManagedConnectionFactory, Serializable {

    private static final String ID = "$Id: STManagedConnectionFactory.java,v 1.6 2002/10/29 16:32:21 devuser Exp $";

    private PrintWriter         _logWriter;

    private boolean DEBUG = false;
    private boolean VERBOSE = false;
    private String LOGFILE = new String( "C:\\temp\\bConnection.log" );

    private String ProviderUrl;
    private String ServiceType;
    private String DirUser;
    private String DirCredentials;
    private String InitialFactory;
    private FFLogWriter logWriter = new FFLogWriter( "" );
    private String usePasswordCredential;
    private String STDatabase;
    private String STUrl;

    public STManagedConnectionFactory() {
        if( DEBUG )
            logWriter.println( "STManagedConnectionFactory constructor called." );
    }

    public Object createConnectionFactory( ConnectionManager mgr ) throws ResourceException {
        if( DEBUG ) 
            logWriter.println( "STManagedConnectionFactory.createConnectionFactory(ConnectionManager) called." );
        return new STConnectionFactory( this, mgr );
    }

    public Object createConnectionFactory() throws ResourceException {
        if( DEBUG )
            logWriter.println( "STManagedConnectionFactory.createConnectionFactory() called." );
        return new STConnectionFactory( this, null );
    }

    public ManagedConnection createManagedConnection( Subject subject,
    ConnectionRequestInfo info ) throws ResourceException 
    {
        boolean in = false;
        boolean eco = false;
        PasswordCredential creds = com.lanvebex.enovffadapterbase.jca.Util.getPasswordCredential( this, subject, info );
        ConnectionModel dbConnect = null;
        
        if (info instanceof FFConnectionRequestInfo)
        {
            FFConnectionRequestInfo stinfo = (FFConnectionRequestInfo) info;
            if( DEBUG )
                logWriter.println( "createManagedConnection: we have FFConnectionRequestInfo." );
            ConnectionSpec spec = stinfo.getConnectionSpec();
            if( DEBUG ) 
                logWriter.println( "createManagedConnection: we have ConnectionSpec." );
            if (spec instanceof FFConnectionSpec)
            {
                FFConnectionSpec fspec= (FFConnectionSpec) spec;
                if( DEBUG ) logWriter.println( "createManagedConnection: we have _the_ FFConnectionSpec." );
                String uname = fspec.getUser();
                if ( DEBUG )
                    logWriter.println( "createManagedConnection: username " + 
                    uname );
                fspec.getPassword();
                if( DEBUG )
                    logWriter.println( "createManagedConnection: we have password -- not printed" );
                
                /*
                 * connect to the database. if something goes wrong we just
                 * return a null connection object.
                 */
                dbConnect = createConnectionModel();
		if ( dbConnect == null )
		    return null;
		else {
                return  new STManagedConnection( this, creds, info, 
		                                 dbConnect, 
						 in, eco, 
					         VERBOSE, DEBUG, 
						 LOGFILE,
						 ProviderUrl,
						 ServiceType,
						 DirUser,
						 DirCredentials,
						 InitialFactory );
		}
            }
            else
            {
                ResourceException re = 
                    new ResourceException("Expecting FFConnectionSpec, not found.");
                logWriter.println( re );
                throw re;
            }
        }
        else
        {
            ResourceException re = 
                new ResourceException("Expecting FFConnectionRequestInfo, not found.");
            logWriter.println( re );
            throw re;
        }
    }

    public ConnectionModel createConnectionModel() {
        String connectionNumber;
        String dirUser;
        String dirCredentials;
        String stDatabase;
	String stUrl;
        ConnectionModel model;

	try {
	    if ( DEBUG )
	        logWriter.println( "STManagedConnectionFactory.createConnectionModel called" );

            dirUser = getDirUser();
            dirCredentials = getDirCredentials();
            stDatabase = getSTDatabase();
            stUrl = getSTUrl();

            SmarTeamConnectionString stConnectString = new SmarTeamConnectionString();
            stConnectString.setUserName(dirUser);
            stConnectString.setUserPassword(dirCredentials);
            stConnectString.setDatabaseName(stDatabase);
	    
            model = new ConnectionModel( stUrl );
            connectionNumber = model.createContext( stConnectString.toString() );
	    
	    if ( DEBUG )
	        logWriter.println( "Connection to SmarTeam created. Number is " + 
	                        connectionNumber );

	    return model;

       } catch ( Exception e ) {
            logWriter.println( "STManagedConnectionFactory.createConnectionModel EXCEPTION" );
            logWriter.println( e.toString() );
            return null;
        } 
    }

    public ManagedConnection matchManagedConnections( Set connSet, 
    Subject subject, ConnectionRequestInfo info ) throws ResourceException 
    {
        PasswordCredential creds = com.lanvebex.enovffadapterbase.jca.Util.getPasswordCredential(this, subject, info);
        Iterator iter = connSet.iterator();
        while (iter.hasNext()) {
            Object next = iter.next();
            if (next instanceof STManagedConnection) {
                STManagedConnection conn = (STManagedConnection) next;
                ManagedConnectionFactory mcf
                    = conn.getManagedConnectionFactory();
                boolean credsEqual 
                    = com.lanvebex.enovffadapterbase.jca.Util.isPasswordCredentialEqual( conn.getPasswordCredential(), creds );
                if( credsEqual && mcf.equals( this ) && 
                  info.equals( conn.getConnectionRequestInfo() ) ) {
                    return conn;
                }
            }
        }
        // they could not match. must fail (return null), and not return a new connection
        return null;
    }

    public void setLogWriter( PrintWriter out ) throws ResourceException {
        _logWriter = out;
    }

    public PrintWriter getLogWriter() throws ResourceException {
        return _logWriter;
    }

    public int hashCode() {
        return new String("").hashCode();
    }

    public boolean equals( Object o ) 
    {
        if ( o == null ) return false;
        if ( o instanceof STManagedConnectionFactory )
	{
	    /*
	     * identity comparison only
	     */
            return ( this == (STManagedConnectionFactory) o );
        } 
	else return false;
    }

    public void setDEBUG( String flag ) 
    {
        super.setDEBUG( flag );
        if ( flag.equalsIgnoreCase( "true" ) ) 
	    this.DEBUG = true;
        else 
	    this.DEBUG = false;

        if ( this.DEBUG ) logWriter.println( "STManagedConnectionFactory.setDEBUG true." );
    }

    public boolean getDEBUG() 
    {
        return this.DEBUG;
    }

    public void setVERBOSE( String flag ) 
    {
        super.setVERBOSE( flag );
        if ( flag.equalsIgnoreCase( "true" ) ) 
	    this.VERBOSE = true;
        else 
	    this.VERBOSE = false;
    }

    public boolean getVERBOSE() 
    {
        return this.VERBOSE;
    }

    public void setLOGFILE( String logFile ) 
    {
        super.setLOGFILE( logFile );
        this.LOGFILE = logFile;
        logWriter = new FFLogWriter( logFile );
        if ( this.DEBUG ) 
	    logWriter.println( "STMangedConnectionFactory.setLOGFILE, new name: " + logFile );
    }

    public String getLOGFILE() 
    {
        return this.LOGFILE;
    }

    public void setProviderUrl( String url ) 
    {
        this.ProviderUrl = url;
    }

    public String getProviderUrl() 
    {
        return this.ProviderUrl;
    }

    public void setServiceType( String serviceType )
    {
       this.ServiceType = serviceType;
    }

    public String getServiceType()
    {
       return this.ServiceType;
    }
        
    public void setDirUser( String dirUser )
    {  
       this.DirUser = dirUser;
    }
    
    public String getDirUser()
    {
       return this.DirUser;
    }

    public void setSTDatabase( String stDatabase )
    {
    if( DEBUG )
	logWriter.println ( "STMCF: setSTDatabase" );
       this.STDatabase = stDatabase;
    }
    
    public String getSTDatabase()
    {
    if( DEBUG )
	logWriter.println ( "STManagedConnectionFactory.getSTDatabase called" );
       return this.STDatabase;
    }
    
    public void setSTUrl( String stUrl )
    {
    if( DEBUG )
	logWriter.println ( "STMCF: setSTUrl" );
       this.STUrl = stUrl;
    }
    
    public String getSTUrl()
    {
    if( DEBUG )
	logWriter.println ( "STManagedConnectionFactory.getSTUrl called" );
       return this.STUrl;
    }

    public void setDirCredentials( String dirCredentials )
    {
       this.DirCredentials = dirCredentials;
    }
    
    public String getDirCredentials()
    {
       return this.DirCredentials;
    }

    public void setInitialFactory( String iFactory )
    {
       if( DEBUG )  logWriter.println( "STManagedConnectionFactory.setInitialFactory= " + iFactory );
       this.InitialFactory = iFactory;
    }
    
    public String getInitialFactory()
    {
       return this.InitialFactory;
    }
    
    public void setUsePasswordCredential( String creds ) {
        this.usePasswordCredential = creds;
    }
    
    public String getUsePasswordCredential() {
        return this.usePasswordCredential;
    }
    
    private static String ident()
    {
        return( ID );
    }
    
    public static void main(String[] args) 
    {
        System.out.println( ident() );
        STManagedConnectionFactory mcf = new STManagedConnectionFactory();
        mcf.setDEBUG( "true" );
        mcf.setVERBOSE( "true" );
        mcf.setLOGFILE( "C:\\temp\\aTest.log" );
    }

}
