/*
 * Wraps one SmarTeam ConnectionModel context as a JCA managed connection, handing out STConnection
 * handles and tracking them in a set so cleanup and destroy can invalidate them together.
 * getConnection checks the caller's credential against the one fixed at construction and hands out
 * a new handle. It then proves the context live with a small script, replacing the context once
 * from the factory if the script fails. destroy releases the context and marks the object
 * unusable, after which the entry points that call checkIfDestroyed fail. Connection events go
 * through an FFConnectionEventListener bound to this object, and debug output goes to an
 * FFLogWriter on the configured file path.
 */
package com.lanvebex.enovffadaptersmarteam;

import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovffadapterbase.jca.FFConnectionEventListener;
import com.lanvebex.enovffadapterbase.jca.FFManagedConnection;
import com.lanvebex.enovffadapterbase.jca.FFManagedConnectionMetaDataImpl;
import com.lanvebex.enovffadapterbase.jca.SpiLocalTransactionImpl;
import com.lanvebex.enovffadapterbase.jca.Util;
import com.smarteam.client.api.embeddedscripts.soap.ConnectionModel;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class STManagedConnection extends FFManagedConnection
  implements ManagedConnection
{
    private static final String ID = "$Id: STManagedConnection.java,v 1.10 2002/10/29 16:32:21 devuser Exp $";

    private STConnection con;
    private ConnectionModel ctx;
    private FFConnectionEventListener ffListener;
    private PasswordCredential passCred;
    private ManagedConnectionFactory mcf;
    private PrintWriter _logWriter;
    private boolean supportsXA;
    private boolean supportsLocalTx;
    private boolean destroyed;
    private Set connectionSet;

    private boolean DEBUG = false;
    private boolean VERBOSE = false;

    private String LOGFILE = new String("C:\\temp\\ffConnection.log");
    private FFLogWriter logWriter = new FFLogWriter("");
    private String ProviderUrl;
    private String ServiceType;
    private String DirUser;
    private String DirCredentials;
    private String InitialFactory;
    private ConnectionRequestInfo connectionRequestInfo;


    /**
     * The supports flags are kept here as well as passed to the superclass; getXAResource and
     * getLocalTransaction read these local copies. The directory settings (provider URL, service
     * type, user, credentials, initial factory) are only stored for the getters below.
     */
    STManagedConnection(ManagedConnectionFactory mcf,
      PasswordCredential passCred,
      ConnectionRequestInfo connectionRequestInfo,
      ConnectionModel ctx,
      boolean supportsXA,
      boolean supportsLocalTx,
      boolean verbose,
      boolean debug,
      String filePath,
      String providerUrl,
      String serviceType,
      String dirUser,
      String dirCredentials,
      String initialFactory
      )
    {
      super(mcf,passCred,null,supportsXA,supportsLocalTx);

      this.mcf = mcf;
      this.passCred = passCred;
      this.ctx = ctx;
      this.supportsXA = supportsXA;
      this.supportsLocalTx = supportsLocalTx;
      this.DEBUG = debug;
      this.VERBOSE = verbose;
      this.LOGFILE = filePath;
      // The log writer opened on filePath replaces the one from the field initializer and is
      // separate from the PrintWriter given to setLogWriter.
      this.logWriter = new FFLogWriter(filePath);
      this.ProviderUrl = providerUrl;
      this.ServiceType = serviceType;
      this.DirUser = dirUser;
      this.DirCredentials = dirCredentials;
      this.InitialFactory = initialFactory;
      this.connectionRequestInfo = connectionRequestInfo;

      if (DEBUG) logWriter.println("STManagedConnection constructor called.");
      connectionSet = new HashSet();

      // The event listener is bound to this object, and sendEvent and the add/remove listener
      // methods all route through it.
      ffListener = new FFConnectionEventListener(this);
      if(DEBUG) logWriter.println("STManagedConnection constructor leaving.");
    }

    public Connection getConnection() {
      if (DEBUG) logWriter.println("STManagedConnection.getConnection() called.");

      // Returns the handle last set by setConnection, which getConnection(Subject,
      // ConnectionRequestInfo) overwrites on each call. Earlier handles are reachable only through
      // the connection set.
      return con;
    }


    public void setConnection (STConnection con) {
        if (DEBUG) logWriter.println("STManagedConnection.setConnection(STConnection) called.");

      this.con = con;
    }


    public ConnectionRequestInfo getConnectionRequestInfo() {
        return connectionRequestInfo;
    }


    public Object getConnection(Subject subject,
			        ConnectionRequestInfo cxRequestInfo)
        throws ResourceException {

        if (DEBUG) logWriter.println("STManagedConnection.getConnection(Subject,ConnectionRequestInfo) called.");
        // A different principal is refused with a runtime SecurityException rather than a
        // ResourceException, since this connection cannot switch users.
        if (!Util.isPasswordCredentialEqual(Util.getPasswordCredential(mcf, subject, cxRequestInfo), passCred)) {
            throw new SecurityException("Principal does not match."
                + "Reauthentication not supported");
        }

        // checkIfDestroyed throws IllegalStateException, which is not wrapped here, so callers see
        // a runtime exception for a destroyed connection.
        checkIfDestroyed();

        // The handle is registered before the context test; if both tests fail, it is taken out of
        // the set again and invalidated before the exception is thrown.
        STConnection cx = new STConnection(this);
	addConnection (cx);
	setConnection (cx);


	//
	//Test the connection
	//
	String testCode = "var DatabaseName = Context.SmSession.Database.Name;\r\n";
	testCode += "Context.Result = DatabaseName;\r\n";

	try {
	  if(DEBUG) logWriter.println("STManagedConnection.getConnection: about to call testCode");
	  ctx.execute("javascript",testCode, null);
	  if(DEBUG) logWriter.println("STManagedConnection.getConnection: testCode return successfully");
	} catch (Exception e1) {
	  // lost connection.  Need to do one shot try to reconnect.
	  if(DEBUG) logWriter.println("STManagedConnection.getConnection: testCode failed");
	  // One reconnect attempt only: the context is released and replaced by a fresh one from the
	  // factory, and a second failure is reported as a ResourceException.
	  try {
	    ctx.releaseContext();
	  } catch (Exception e) {
	    // a context that has already timed out may fail to release; it is replaced all the same
	  }
	  try {
	    // The cast requires the factory to be an STManagedConnectionFactory. On success ctx holds
	    // the new context, which getSTContext and a later destroy then use.
	    ctx = ((STManagedConnectionFactory) mcf).createConnectionModel();
	    ctx.execute("javascript",testCode, null); // check for valid connection
	 } catch (Exception e){
	    if (DEBUG) logWriter.println("ERROR: STMC:getConnection: Cannot acquire a connection");
	    removeConnection(cx);
	    cx.invalidate();
	    // throwResourceException always throws, so a failed reconnect never reaches the return
	    // below.
	    throwResourceException(e);
	  }
	}

        if (DEBUG) logWriter.println("STManagedConnection.getConnection return.");
        return cx;
    }


    public void destroy()
	throws ResourceException {
        if (DEBUG) logWriter.println("STManagedConnection.destroy() called.");
        // The context is released on each call, even when the connection is already destroyed. Any
        // failure to release is logged only with DEBUG on and does not stop the steps that follow.
        try {
	  try {
 	    if(ctx == null ) {
	      if(DEBUG) logWriter.println("ctx is NULL");
	    }
	    ctx.releaseContext();
	    if(DEBUG) logWriter.println("STManagedConnection.destroy(): ctx releaseContext");
	  } catch (Exception e) {
	    if(DEBUG) logWriter.println("STManagedConnection.destroy(): ctx already timed out");
          }
	    if (destroyed) {
	        return;
	    }
	    // Setting the flag before invalidating the handles makes later calls to cleanup,
	    // getConnection and the other checkIfDestroyed users fail.
	    destroyed = true;
	    for (Iterator i = connectionSet.iterator(); i.hasNext();) {
	        ((STConnection) i.next()).invalidate();
	    }
	    connectionSet.clear();
	    // The handle from setConnection, if there is one, is closed last; it was invalidated above,
	    // so this returns.
	    if (con != null)
	        con.close();
        } catch (Exception ex) {
	    throwResourceException(ex);
	}
    }


    /**
     * Unlike destroy, cleanup keeps the context and leaves the connection reusable, because it
     * only invalidates and forgets the handles. On a destroyed connection the
     * IllegalStateException is caught and wrapped in a ResourceException.
     */
    public void cleanup()
        throws ResourceException {
        if(DEBUG) logWriter.println("STManagedConnection.cleanup() called.");

        try {
	    checkIfDestroyed();


            for (Iterator i = connectionSet.iterator(); i.hasNext();) {
                ((STConnection) i.next()).invalidate();
            }
            connectionSet.clear();
        } catch (Exception ex) {
            throwResourceException(ex);
        }
    }

    public void associateConnection(Object connection)
        throws ResourceException {
        if (DEBUG) logWriter.println("STManagedConnection.associateConnection(Object) called.");
        checkIfDestroyed();

        // Any other object, null included, fails the instanceof test and gets an
        // IllegalStateException. Binding the handle to this connection is left to STConnection.
        if (connection instanceof STConnection) {
            ((STConnection) connection).associateConnection(this);
        } else {
            throw new IllegalStateException(
                "Invalid connection object: " + connection);
        }
    }

    protected void checkIfDestroyed()
        throws ResourceException {
        if (destroyed) {
            throw new IllegalStateException("Managed connection is closed");
        }
    }

    /**
     * The set is a HashSet, so adding a handle twice keeps one entry, and removing an absent one
     * does nothing.
     */
    public void addConnection(Connection con) {
        connectionSet.add(con);
    }

    public void removeConnection(Connection con) {
        connectionSet.remove(con);
    }


    public void addConnectionEventListener(ConnectionEventListener listener) {
        if (DEBUG) logWriter.println("STManagedConnection.addConnectionEventListener() called.");
        ffListener.addConnectorListener(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        if (DEBUG) logWriter.println("STManagedConnection.removeConnectionEventListener() called.");
        ffListener.removeConnectorListener(listener);
    }


    public XAResource getXAResource()
        throws ResourceException {
        if (DEBUG) logWriter.println("STManagedConnection.getXAResource() called.");
        if (!supportsXA) {
            throw new NotSupportedException("XA transaction not supported");
        }

        // With XA enabled the method still hands out no resource. The NotSupportedException, or
        // IllegalStateException if destroyed, thrown inside this try is wrapped by
        // throwResourceException into a ResourceException.
        try {
            checkIfDestroyed();
            // A SmarTeam context has no XA resource to give.
            throw new NotSupportedException("XA transaction not supported by the SmarTeam context");
        } catch (Exception ex) {
            throwResourceException(ex);
        }

        return null;
    }


    public LocalTransaction getLocalTransaction()
        throws ResourceException {
        if (DEBUG) logWriter.println("STManagedConnection.getLocalTransaction() called.");
        if (!supportsLocalTx) {
            throw new NotSupportedException("Local transaction not supported");
        }

        checkIfDestroyed();

        // Each call creates a new SpiLocalTransactionImpl over this connection, and nothing is
        // cached.
        return new SpiLocalTransactionImpl(this);
    }


    public ManagedConnectionMetaData getMetaData()
        throws ResourceException {
        if (DEBUG) logWriter.println("STManagedConnection.getMetaData() called.");

        checkIfDestroyed();

        return new FFManagedConnectionMetaDataImpl(this);
    }

    /**
     * This PrintWriter is only stored for getLogWriter; the class's own debug messages go to the
     * FFLogWriter instead.
     */
    public void setLogWriter(PrintWriter out)
        throws ResourceException {
        this._logWriter = out;
    }


    public PrintWriter getLogWriter()
        throws ResourceException {
        return _logWriter;
    }


    public PasswordCredential getPasswordCredential() {
        if (DEBUG) logWriter.println("STManagedConnection.getPasswordCredential() called.");

        return passCred;
    }

    private void throwResourceException(Exception ex)
        throws ResourceException {

        // The message always starts with "SQLException: " whatever the type of ex, and ex stays
        // reachable as the linked exception.
        ResourceException re = new ResourceException("SQLException: " + ex.getMessage());
        re.setLinkedException(ex);
        throw re;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public ManagedConnectionFactory getManagedConnectionFactory() {
      if (DEBUG) logWriter.println("STManagedConnection.getManagedConnectionFactory() called.");

      return this.mcf;
    }


    public void setManagedConnectionFactory(ManagedConnectionFactory mcf) {
      if (DEBUG) logWriter.println("STManagedConnection.setManagedConnectionFactory() called.");

      this.mcf = mcf;
    }


    public boolean getDEBUG() {
      return this.DEBUG;
    }


    public boolean getVERBOSE() {
      return this.VERBOSE;
    }


    public String getLOGFILE() {
      return this.LOGFILE;
    }


    /**
     * The directory settings are returned exactly as given to the constructor, and this class does
     * not read them itself.
     */
    public String getProviderUrl()
    {
      return this.ProviderUrl;
    }


    public String getServiceType()
    {
      return this.ServiceType;
    }


    public String getDirUser()
    {
      return this.DirUser;
    }


    public String getDirCredentials()
    {
      return this.DirCredentials;
    }


    public String getInitialFactory()
    {
      return this.InitialFactory;
    }


    private static String ident() {
	return ID;
    }


    /**
     * Prints the version identifier string.
     */
    public static void main (String args[]) {
        System.out.println(ident());
    }


    /**
     * Returns the current context, which may be a replacement created during getConnection rather
     * than the one passed to the constructor.
     */
    public ConnectionModel getSTContext()
    {
        return this.ctx;
    }



  /**
   * Sends the event with no connection handle; the other overload names the handle it concerns.
   */
  public void sendEvent(int eventType, Exception ex) {
      ffListener.sendEvent(eventType, ex, null);
  }

  public void sendEvent(int eventType, Exception ex, Object connectionHandle) {
      ffListener.sendEvent(eventType, ex, connectionHandle);
  }


}
