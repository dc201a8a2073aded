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

	/**
	 * The STManagedConnectionFactory implementation. Must meet JCA requirements. Creates ManagedConnection(s) and matches
	 * ManangedConnection(s)
	 */
	public class STManagedConnectionFactory extends FFManagedConnectionFactory implements ManagedConnectionFactory,
			Serializable {

		private final static String ID = "$Id: STManagedConnectionFactory.java,v 1.6 2002/10/29 16:32:21 jdoe Exp $";

		private PrintWriter _logWriter;

		// values set from deploy time properties

		private boolean DEBUG = false; 			// debugging switch
		private boolean VERBOSE = false;		// verbose switch
		private String LOGFILE = new String("C:\\temp\\bConnection.log"); // log to this file

			// JNDI properties

		private String ProviderUrl;				// SmarTeam JNDI properties
		private String ServiceType;
		private String DirUser;
		private String DirCredentials;
		private String InitialFactory;
		private FFLogWriter logWriter = new FFLogWriter("");
		private String usePasswordCredential;

			// SmarTeam properties

		private String STDatabase;				// SmarTeam database name
		private String STUrl;					// SmarTeam URL

		public STManagedConnectionFactory() {
			if (DEBUG) {
				logWriter.println("STManagedConnectionFactory constructor called.");
			}
		} // ctor

		/**
		 * Called by application server to construct the ConnectionFactory (the application client factory). If the
		 * application server supports connection pooling, a non-null connection manager is passed. If the application
		 * server does not support connection pooling, the passed connection manager is null. If this method is invoked
		 * (with a non-null connection manager), the returned connection factory will use it for its connections created
		 * with the app server's pooling implementation. If the constructor is invoked without a connection manager then
		 * the connection factory will construct its own manager, and maintain its own pool of connections.
		 */
		public Object createConnectionFactory(ConnectionManager cxManager) throws ResourceException {
			if (DEBUG) {
				logWriter.println("STManagedConnectionFactory.createConnectionFactory(ConnectionManager) called.");
			}
			return new STConnectionFactory(this, cxManager);
		} // createConnectionFactory

		/**
		 * Called by application server if an application client factory cannot be created. In this case, the supplied
		 * ConnectionManager pooling manager should not be used and the constructor must construct its own connection
		 * manager. Such a constructor forces the creation and handling of physical connections inside the connection
		 * factory itself.
		 */
		public Object createConnectionFactory() throws ResourceException {
			if (DEBUG) {
				logWriter.println("STManagedConnectionFactory.createConnectionFactory() called.");
			}
			return new STConnectionFactory(this, null);
		} // createConnectionFactory

		/**
		 * Creates a connection to SmarTeam. First creates a set of credentials. Then if this object has Connection(Request)Info,
		 * create a connection spec. Uses the spec to initialize the connection, which we do in the managed connection routine.
		 */
		public ManagedConnection createManagedConnection(Subject subject, javax.resource.spi.ConnectionRequestInfo cxReqInfo)
				throws ResourceException {

			// Both flags are always false here; every connection this factory builds is handed to
			// STManagedConnection as supporting neither XA nor local transactions.
			boolean supportsXA = false;
			boolean supportsLocalTx = false;
			ConnectionModel ctx = null;				// SmarTeam context for the new connection
			// The credential is taken before the request info is checked, so it is computed even
			// when the call then fails on a wrong request info type.
			PasswordCredential cred = com.lanvebex.enovffadapterbase.jca.Util
					.getPasswordCredential(this, subject, cxReqInfo);

			if (cxReqInfo instanceof FFConnectionRequestInfo) {
				FFConnectionRequestInfo cxInfo = (FFConnectionRequestInfo) cxReqInfo;
				if (DEBUG) {
					logWriter.println("createManagedConnection: we have FFConnectionRequestInfo.");
				}

				ConnectionSpec cxSpec = cxInfo.getConnectionSpec();
				if (DEBUG) {
					logWriter.println("createManagedConnection: we have ConnectionSpec.");
				}
				if (cxSpec instanceof FFConnectionSpec) {
					FFConnectionSpec cxSpecW = (FFConnectionSpec) cxSpec;
					if (DEBUG) {
						logWriter.println("createManagedConnection: we have _the_ FFConnectionSpec.");
					}
					// The user and password from the connection spec are read but not used to log
					// in; createConnectionModel logs in with the DirUser and DirCredentials
					// properties.
					String username = cxSpecW.getUser();
					if (DEBUG) {
						logWriter.println("createManagedConnection: username " + username);
					}
					String password = cxSpecW.getPassword();
					if (DEBUG) {
						logWriter.println("createManagedConnection: we have password -- not printed");
					}

					// Each managed connection opens its own SmarTeam context, so every pooled
					// connection holds one server session.
					ctx = createConnectionModel();

					if (ctx == null) {
						return null;
					}

				} else {
					ResourceException e = new ResourceException(
							"Expecting FFConnectionSpec, not found.");
					logWriter.println(e);
					throw e;
				} // end cxSpec

				// Deploy-time switches and JNDI values are copied into the connection when it is
				// created, so later setter calls do not affect connections that already exist.
				ManagedConnection managedConnection = new STManagedConnection(this, cred, cxReqInfo, ctx, supportsXA,
						supportsLocalTx, VERBOSE, DEBUG, LOGFILE, ProviderUrl, ServiceType, DirUser, DirCredentials, InitialFactory);

				return managedConnection;

			} else {
				ResourceException e = new ResourceException("Expecting FFConnectionRequestInfo, not found.");
				logWriter.println(e);
				throw e;
			} // end get JNDI info

		} // createManagedConnection

        /**
         * Establishes the connection object (propagates the needed data from the factory to the
         * connection).
         */
        public ConnectionModel createConnectionModel() throws ResourceException {
            try {
                if (DEBUG) {
                    logWriter.println("STManagedConnectionFactory.createConnectionModel called");
                }

                String user = getDirUser();
                String password = getDirCredentials();
                String db = getSTDatabase();
                String url = getSTUrl();

                SmarTeamConnectionString cString = new SmarTeamConnectionString();
                cString.setUserName(user);
                cString.setUserPassword(password);
                cString.setDatabaseName(db);

                ConnectionModel ctx = new ConnectionModel(url);
                // The connection string carries user, password and database; the returned value is
                // logged only and is not kept.
                String c = ctx.createContext(cString.toString());
                if (DEBUG) logWriter.println("Connection to SmarTeam created. Number is " + c);

                return ctx;
            } catch (Exception e) {
                logWriter.println("STManagedConnectionFactory.createConnectionModel EXCEPTION");
                logWriter.println(e.toString());
                ResourceException re = new ResourceException("Cannot connect to SmarTeam: " + e.getMessage());
                re.setLinkedException(e);
                throw re;
            }
        } // createConnectionModel

        /**
		 * Locates a matching ManagedConnection from the set of given ManagedConnection, based on the Subject and
		 * ConnectionRequestInfo objects passed. The connection can be returned if it uses the same connection factory,
		 * the same password credential, and the same config info. If no match exists, it returns null and AS gets
		 * another.
		 */
		public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject,
				ConnectionRequestInfo cxReqInfo) throws ResourceException {

			PasswordCredential otherpc = com.lanvebex.enovffadapterbase.jca.Util.getPasswordCredential(this,
					subject, cxReqInfo);

			// Only STManagedConnection entries are checked; the first one whose credential,
			// factory and request info all match is returned.
			Iterator s = connectionSet.iterator();
			while (s.hasNext()) {
				Object o = s.next();
				if (o instanceof STManagedConnection) {
					STManagedConnection mc = (STManagedConnection) o;
					ManagedConnectionFactory mcf = mc.getManagedConnectionFactory();

					if (com.lanvebex.enovffadapterbase.jca.Util.isPasswordCredentialEqual(mc
							.getPasswordCredential(), otherpc)) {
						// Factory equality is identity, so connections created by another factory
						// instance never match, even when its settings are the same.
						if (mcf.equals(this)) {
							// cxReqInfo must be non-null here or this line throws; the match
							// relies on the request info's equals.
							if (cxReqInfo.equals(mc.getConnectionRequestInfo())) {
								return mc;
							}
						}
					}
				}
			}
			return null;
		} // matchManagedConnections

		/**
		 * Associates a PrintWriter with an underlying ManagedConnectionFactory.
		 */
		public void setLogWriter(PrintWriter out) throws ResourceException {
			_logWriter = out;
		}

		public PrintWriter getLogWriter() throws ResourceException {
			return _logWriter;
		}

		// our ManagedConnectionFactory is pretty stateless so... just
		// return a static value here.
		public int hashCode() {
			// Every instance returns the same hash, which is consistent with identity-based equals
			// but puts all factories in one hash bucket.
			return new String("").hashCode();
		} // hashCode

		/**
		 * returns true if the input is this same instance.
		 */
		public boolean equals(Object a) {
			if (a == null) {
				return false;
			}
			if (a instanceof STManagedConnectionFactory) {
				// Equality is object identity; two factories with identical properties are still
				// not equal.
				return this == a;
			}
			return false;
		} // equals

		/**
		 * Set functions for Configuration properties.
		 * <p>
		 * setDEBUG - sets DEBUG internal switch on or off. If value is "true" switch is on, otherwise switch is off.
		 */
		public void setDEBUG(String value) {
			super.setDEBUG(value);
			// Any value other than a case-insensitive "true" turns debugging off; a null value
			// throws NullPointerException.
			DEBUG = (value.equalsIgnoreCase("true")) ? true : false;
			if (DEBUG) {
				logWriter.println("STManagedConnectionFactory.setDEBUG true.");
			}
		} // setDEBUG
		public boolean getDEBUG() {
			return DEBUG;
		} // getDEBUG

		/**
		 * setVERBOSE sets switch for verbose output.
		 */
		public void setVERBOSE(String value) {
			super.setVERBOSE(value);
			// Same parsing as setDEBUG: only "true", ignoring case, turns it on, and null throws.
			VERBOSE = (value.equalsIgnoreCase("true")) ? true : false;
		} // setVERBOSE
		public boolean getVERBOSE() {
			return (VERBOSE);
		} // getVERBOSE

		/**
		 * setLOGFILE sets the log file name of this plugin's connections and opens a new log writer on it.
		 */
		public void setLOGFILE(String name) {
			super.setLOGFILE(name);
			LOGFILE = name;
			// Replaces the log writer, so messages logged earlier went to the writer built with an
			// empty name at construction.
			logWriter = new FFLogWriter(LOGFILE);
			if (DEBUG) {
				logWriter.println("STMangedConnectionFactory.setLOGFILE, new name: " + name);
			}
		} // setLOGFILE
		public String getLOGFILE() {
			return (LOGFILE);
		} // getLOGFILE

		/**
		 * SmarTeam connection properties.
		 */
		public void setProviderUrl(String str) {
			ProviderUrl = str;
		}

		public String getProviderUrl() {
			return ProviderUrl;
		}

		public void setServiceType(String str) {
			ServiceType = str;
		}

		public String getServiceType() {
			return ServiceType;
		}

		public void setDirUser(String str) {
			DirUser = str;
		}

		public String getDirUser() {
			return DirUser;
		}

		public void setSTDatabase(String str) {
			if (DEBUG) {
				logWriter.println("STMCF: setSTDatabase");
			}
			STDatabase = str;
		}

		public String getSTDatabase() {
			if (DEBUG) {
				logWriter.println("STManagedConnectionFactory.getSTDatabase called");
			}
			return STDatabase;
		}

		public void setSTUrl(String str) {
			if (DEBUG) {
				logWriter.println("STMCF: setSTUrl");
			}
			STUrl = str;
		}

		public String getSTUrl() {
			if (DEBUG) {
				logWriter.println("STManagedConnectionFactory.getSTUrl called");
			}
			return STUrl;
		}

		public void setDirCredentials(String str) {
			DirCredentials = str;
		}

		public String getDirCredentials() {
			return DirCredentials;
		}

		public void setInitialFactory(String str) {
			if (DEBUG) {
				logWriter.println("STManagedConnectionFactory.setInitialFactory= " + str);
			}
			InitialFactory = str;
		}

		public String getInitialFactory() {
			return InitialFactory;
		}

		public void setUsePasswordCredential(String value) {
			usePasswordCredential = value;
		}

		public String getUsePasswordCredential() {
			return usePasswordCredential;
		}

		private static String ident() {
			return ID;
		}

		// main
		public static void main(String[] a) {
			// Prints the revision id and runs the setters once with debugging on.
			System.out.println(ident());
			STManagedConnectionFactory bk = new STManagedConnectionFactory();
			bk.setDEBUG("true");
			bk.setVERBOSE("true");
			bk.setLOGFILE("C:\\temp\\aTest.log");
		}
} // STManagedConnectionFactory
