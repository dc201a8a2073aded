/*
 * Gives tests an adapter of their own. factory configures a managed connection factory whose URL
 * ends in a counter, and connect opens a CCI connection with the shared spec. The static helpers
 * build requests, run each on a new interaction and return the response group, which assertError
 * and values then check for status errors and attribute lists.
 */
package com.lanvebex.enovffadaptersmarteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFCond;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFObject;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFValue;
import com.lanvebex.enovffadapterbase.jca.FFConnectionSpec;
import com.lanvebex.enovffadapterbase.jca.FFInteractionSpec;
import com.lanvebex.enovffadapterbase.jca.cciRecordImpl;

import java.util.ArrayList;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;

/** Joins the adapter as a caller without a container does, each test on a server of its own. */
public abstract class AdapterTestSupport {

    /**
     * The counter is shared by every test in the JVM and goes up on each factory call, so the
     * first URL ends in /1 and the next in /2.
     */
    private static int servers;

    protected final FFConnectionSpec spec = new FFConnectionSpec("admin", "admin");

    protected STManagedConnectionFactory factory() {
        STManagedConnectionFactory mcf = new STManagedConnectionFactory();
        mcf.setSTUrl("http://localhost/SmarTeam/" + (++servers));
        mcf.setSTDatabase("Demo");
        mcf.setDirUser("admin");
        mcf.setDirCredentials("admin");
        mcf.setLOGFILE("target/test-adapter.log");
        return mcf;
    }

    protected Connection connect() throws ResourceException {
        // Each call builds a new factory, so two connect calls in one test reach different URLs.
        return ((ConnectionFactory) factory().createConnectionFactory()).getConnection(spec);
    }

    protected static FFGroup run(Connection con, FFRequest request) throws ResourceException {
        // A new interaction is made for each request. The output record is null, so the group is
        // read from the record that execute returns.
        return ((cciRecordImpl) con.createInteraction().execute(new FFInteractionSpec(request), null)).getGroup();
    }

    protected static FFCond cond(String type, String name, String oper, String value) {
        // Builds a single-term condition: cond("ALL", "TDM_ID", "EQ", "DOC-001") gives an ALL
        // condition with TDM_ID EQ DOC-001.
        return new FFCond(type).addAtt(new FFAtt(name, new FFValue(value, oper)));
    }

    protected static FFRequest request(String action, String target, FFCond condition) {
        FFRequest r = new FFRequest(action, target);
        r.setCondition(condition);
        return r;
    }

    protected static FFGroup create(Connection con, String target, String id, String description) throws ResourceException {
        FFRequest r = new FFRequest("Create", target);
        // The one-argument-value FFAtt constructor wraps each value with operator EQ.
        r.addInputAtt(new FFAtt("TDM_ID", id));
        r.addInputAtt(new FFAtt("TDM_DESCRIPTION", description));
        return run(con, r);
    }

    /** The group reports an error whose message holds the given text. */
    protected static void assertError(FFGroup group, String message) {
        // An error is a STATUS group with code 1. The message is matched with contains, and the
        // actual message is shown when that check fails.
        assertEquals(FFGroup.Type_Status, group.getType());
        assertEquals(1, group.getStatusCode());
        assertTrue(group.getStatusMsg(), group.getStatusMsg().contains(message));
    }

    /** The values of the attribute in the group's objects, in order. */
    protected static List<String> values(FFGroup group, String attribute) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < group.getObjects().size(); i++) {
            // getAttValue gives null for an object without the attribute, so the list keeps
            // exactly one entry per object, in object order.
            values.add(((FFObject) group.getObjects().get(i)).getAttValue(attribute));
        }
        return values;
    }
}
