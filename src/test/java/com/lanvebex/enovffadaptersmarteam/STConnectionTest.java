/*
 * Checks the connection layer: login to the Demo database, reuse of managed connections per login,
 * routing through a caller's ConnectionManager, and invalidation of handles on destroy. It also
 * checks refusal of bad interaction specs, the deployment descriptor and debug logging.
 * Connections come from factories made by the inherited factory() with the shared spec, and each
 * wrong case is expected as a ResourceException.
 */
package com.lanvebex.enovffadaptersmarteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovffadapterbase.jca.FFConnectionRequestInfo;
import com.lanvebex.enovffadapterbase.jca.FFConnectionSpec;
import com.lanvebex.enovffadapterbase.jca.FFInteractionSpec;
import com.smarteam.client.api.embeddedscripts.soap.ConnectionModel;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class STConnectionTest extends AdapterTestSupport {

    @Test
    public void logsInToTheDemoDatabaseAndRefusesWrongLogins() throws Exception {
        Connection con = connect();
        assertEquals("admin", con.getMetaData().getUserName());
        // Runs a script in the session's context and returns what it assigns to Context.Result,
        // here the database name.
        assertEquals("Demo", ((STConnection) con).getSTContext().execute("javascript",
            "Context.Result = Context.SmSession.Database.Name;", null));

        STManagedConnectionFactory wrong = factory();
        // Uses the same factory settings with a different password; connecting through the factory
        // and creating a managed connection directly must both fail.
        wrong.setDirCredentials("not the password");
        try {
            ((ConnectionFactory) wrong.createConnectionFactory()).getConnection(spec);
            fail("a wrong password connected");
        } catch (ResourceException expected) {
        }
        try {
            wrong.createManagedConnection(null, new FFConnectionRequestInfo(spec));
            fail("a wrong password gave a managed connection");
        } catch (ResourceException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Login to database Demo failed"));
        }
        // A connection requested without a spec is refused as well.
        try {
            ((ConnectionFactory) factory().createConnectionFactory()).getConnection();
            fail("connected without a connection spec");
        } catch (ResourceException expected) {
        }
    }

    @Test
    public void poolsManagedConnectionsPerSpecAndReconnectsOnce() throws Exception {
        ConnectionFactory cf = (ConnectionFactory) factory().createConnectionFactory();
        STConnection first = (STConnection) cf.getConnection(spec);
        STManagedConnection mc = (STManagedConnection) first.getManagedConnection();
        first.close();
        // After first is closed, a new spec object for admin reuses mc, so specs are matched by
        // their values; a guest login must get its own managed connection.
        STConnection again = (STConnection) cf.getConnection(new FFConnectionSpec("admin", "admin"));
        assertSame(mc, again.getManagedConnection());
        STConnection other = (STConnection) cf.getConnection(new FFConnectionSpec("guest", "admin"));
        assertNotSame(mc, other.getManagedConnection());

        ConnectionModel released = again.getSTContext();
        // The context is released from outside the adapter. On the next hand-out the same managed
        // connection must supply a new context that still answers.
        released.releaseContext();
        again.close();
        STConnection reconnected = (STConnection) cf.getConnection(spec);
        assertSame(mc, reconnected.getManagedConnection());
        assertNotSame(released, reconnected.getSTContext());
        assertEquals("Demo", reconnected.getSTContext().execute("javascript",
            "Context.Result = Context.SmSession.Database.Name;", null));
    }

    @Test
    public void usesTheCallersConnectionManagerAndDestroyInvalidatesHandles() throws Exception {
        // Counts allocateConnection calls; the manager builds an unpooled managed connection and a
        // handle for each request.
        final int[] calls = {0};
        ConnectionManager cm = new ConnectionManager() {
            public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info)
                throws ResourceException {
                calls[0]++;
                return mcf.createManagedConnection(null, info).getConnection(null, info);
            }
        };
        STConnection con = (STConnection) ((ConnectionFactory) factory().createConnectionFactory(cm)).getConnection(spec);
        // getConnection went through the caller's manager exactly once.
        assertEquals(1, calls[0]);

        ((STManagedConnection) con.getManagedConnection()).destroy();
        STManagedConnectionFactory mcf = factory();
        ConnectionRequestInfo info = new FFConnectionRequestInfo(spec);
        // Destroying a managed connection that never handed out a handle must not throw.
        mcf.createManagedConnection(null, info).destroy();
        STConnection moved = (STConnection) mcf.createManagedConnection(null, info).getConnection(null, info);
        STManagedConnection receiver = (STManagedConnection) mcf.createManagedConnection(null, info);
        // The handle moves to receiver, so destroying receiver must invalidate it even though
        // another managed connection created it.
        receiver.associateConnection(moved);
        receiver.destroy();
        STConnection[] handles = {con, moved};
        for (int i = 0; i < handles.length; i++) {
            try {
                handles[i].checkIfValid();
                fail("handle " + i + " of a destroyed connection is still valid");
            } catch (ResourceException expected) {
            }
        }

        // Built directly rather than through the factory; getXAResource must still throw.
        STManagedConnection xa = new STManagedConnection(mcf, null, info, null, true, false, false, false,
            "target/test-adapter.log", null, null, null, null, null);
        try {
            xa.getXAResource();
            fail("an XA resource was given");
        } catch (ResourceException expected) {
        }
    }

    @Test
    public void interactionRefusesUnknownActionsAndSpecs() throws Exception {
        Interaction interaction = connect().createInteraction();
        // An unknown action name, a spec holding no request and a spec of a foreign class must
        // each throw.
        InteractionSpec[] specs = {new FFInteractionSpec(new FFRequest("NoSuchAction", "Document")),
            new FFInteractionSpec(null), new InteractionSpec() {}};
        for (int i = 0; i < specs.length; i++) {
            try {
                interaction.execute(specs[i], null);
                fail("spec " + i + " was run");
            } catch (ResourceException expected) {
            }
        }
    }

    @Test
    public void deploymentDescriptorNamesTheFactorysSettersAndLoadableClasses() throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Resolving every external entity to empty text keeps the parser from fetching the
        // descriptor's DTD.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document ra = builder.parse(getClass().getResourceAsStream("/META-INF/ra.xml"));

        NodeList names = ra.getElementsByTagName("config-property-name");
        assertEquals(11, names.getLength());
        for (int i = 0; i < names.getLength(); i++) {
            // getMethod throws NoSuchMethodException unless, for each of the eleven property
            // names, the factory has a public setter taking one String.
            STManagedConnectionFactory.class.getMethod("set" + names.item(i).getTextContent(), String.class);
        }
        String[] classes = {"managedconnectionfactory-class", "connectionfactory-interface",
            "connectionfactory-impl-class", "connection-interface", "connection-impl-class", "credential-interface"};
        for (int i = 0; i < classes.length; i++) {
            // The text is trimmed because the element may hold whitespace around the class name;
            // Class.forName fails for any class that cannot be loaded.
            Class.forName(ra.getElementsByTagName(classes[i]).item(0).getTextContent().trim());
        }
    }

    @Test
    public void debugTracesToTheLogFile() throws Exception {
        File log = File.createTempFile("adapter", ".log", new File("target"));
        STManagedConnectionFactory mcf = factory();
        mcf.setDEBUG("true");
        mcf.setLOGFILE(log.getPath());
        ((ConnectionFactory) mcf.createConnectionFactory()).getConnection(spec).close();
        String trace = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(trace, trace.contains("STManagedConnection.getConnection return."));
    }
}
