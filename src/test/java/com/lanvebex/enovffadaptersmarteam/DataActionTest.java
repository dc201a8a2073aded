/*
 * Runs the data actions Create, Query, Update, Delete, Attach, FollowLink and Detach through a
 * live connection and checks the groups they return. Before each test a connection is taken and
 * three Documents and two Parts are created. The expected ids, descriptions and OBJECT_ID values
 * assume these five are the only objects. A failing action is expected back as an error group
 * checked with assertError, not as a thrown exception. query and link build the request shapes
 * most tests share.
 */
package com.lanvebex.enovffadaptersmarteam;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFCond;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFObject;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFValue;
import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovffadapterbase.jca.FFInteractionSpec;
import com.lanvebex.enovffadapterbase.jca.cciRecordImpl;
import com.smarteam.client.api.recordlist.IRecord;
import com.smarteam.client.api.recordlist.MutableRecordList;
import com.smarteam.client.api.recordlist.SmRecord;

import java.util.Collections;
import java.util.Iterator;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;

import org.junit.Before;
import org.junit.Test;

public class DataActionTest extends AdapterTestSupport {

    private ConnectionFactory cf;
    private Connection con;

    @Before
    public void createObjects() throws Exception {
        cf = (ConnectionFactory) factory().createConnectionFactory();
        con = cf.getConnection(spec);
        create(con, "Document", "D1", "Gear drawing");
        create(con, "Document", "D2", "gear report");
        create(con, "Document", "D3", "Shaft drawing");
        create(con, "Part", "P1", "Gear");
        create(con, "Part", "P2", "Shaft");
    }

    /**
     * Asks for TDM_ID only, so each returned object carries that one attribute; a null condition
     * selects every Document.
     */
    private FFGroup query(FFCond condition) throws Exception {
        FFRequest r = request("Query", "Document", condition);
        r.addOutputAtt("Document", "TDM_ID");
        return run(con, r);
    }

    @Test
    public void createReturnsTheNewObjectAndAMisspeltAttributeInvalidatesTheConnection() throws Exception {
        FFObject created = (FFObject) create(con, "Document", "D4", "Cover").getObjects().get(0);
        assertEquals("D4", created.getAttValue("TDM_ID"));
        assertEquals("Cover", created.getAttValue("TDM_DESCRIPTION"));
        // A new object has State 0, and after the five objects made in createObjects its OBJECT_ID
        // is 6, just as D2, made second, has 2.
        assertEquals("0", created.getAttValue("State"));
        assertEquals("6", created.getAttValue("OBJECT_ID"));

        FFRequest misspelt = new FFRequest("Create", "Document");
        misspelt.addInputAtt(new FFAtt("TDM_IDD", "D5"));
        // The misspelt name must appear in the error, and the failure also leaves this handle
        // unusable, so a new connection is fetched; D5 was never created.
        assertError(run(con, misspelt), "TDM_IDD");
        assertError(query(null), "invalid connection");
        con = cf.getConnection(spec);
        assertEquals(asList("D1", "D2", "D3", "D4"), values(query(null), "TDM_ID"));
    }

    @Test
    public void queryReturnsTheOutputsAskedForOrAllAttributes() throws Exception {
        FFGroup outputs = query(cond("ALL", "TDM_ID", "EQ", "D1"));
        assertEquals(1, outputs.getObjects().size());
        assertEquals(1, ((FFObject) outputs.getObjects().get(0)).getAtts().size());

        FFObject all = (FFObject) run(con, request("Query", "Document", cond("ALL", "TDM_ID", "EQ", "D2"))).getObjects().get(0);
        assertEquals(5, all.getAtts().size());
        assertEquals("gear report", all.getAttValue("TDM_DESCRIPTION"));
        assertEquals("2", all.getAttValue("OBJECT_ID"));
    }

    @Test
    public void queryConditionsJoinWithAllAnyAndNesting() throws Exception {
        // *drawing matches D1 Gear drawing and D3 Shaft drawing but not D2 gear report; ALL with
        // TDM_ID NE D1 then leaves D3.
        FFCond all = cond("ALL", "TDM_DESCRIPTION", "LK", "*drawing")
            .addAtt(new FFAtt("TDM_ID", new FFValue("D1", "NE")));
        assertEquals(asList("D3"), values(query(all), "TDM_ID"));
        // The second attribute is given without an operator and is expected to match as an
        // equality would, so ANY gives D1 and D2.
        FFCond any = cond("ANY", "TDM_ID", "EQ", "D1").addAtt(new FFAtt("TDM_ID", "D2"));
        assertEquals(asList("D1", "D2"), values(query(any), "TDM_ID"));
        // gear* matches D1 and D2 regardless of case, the nested ANY allows D2 or D3, and only D2
        // satisfies both.
        FFCond nested = cond("ALL", "TDM_DESCRIPTION", "LK", "gear*")
            .addCond(cond("ANY", "TDM_ID", "EQ", "D2").addAtt(new FFAtt("TDM_ID", "D3")));
        assertEquals(asList("D2"), values(query(nested), "TDM_ID"));
    }

    @Test
    public void queryWildcardsIgnoreCaseUnlessAskedNotTo() throws Exception {
        // With ? standing for one character and * for any run, G?ar* is expected by default to
        // match Gear drawing and gear report but not Shaft drawing.
        assertEquals(asList("D1", "D2"), values(query(cond("ALL", "TDM_DESCRIPTION", "LK", "G?ar*")), "TDM_ID"));
        FFRequest caseSensitive = request("Query", "Document", cond("ALL", "TDM_DESCRIPTION", "LK", "G?ar*"));
        caseSensitive.setInputParam("CaseSensitive", "true");
        assertEquals(asList("D1"), values(run(con, caseSensitive), "TDM_ID"));
    }

    @Test
    public void querySortsDescendingAndLimits() throws Exception {
        FFRequest r = request("Query", "Document", null);
        r.setInputParam("SortBy", "TDM_ID");
        r.setInputParam("Sorted", "desc");
        r.setInputParam("MaxObjects", "2");
        // D1 to D3 sorted descending gives D3, D2, D1, and MaxObjects 2 keeps the first two.
        assertEquals(asList("D3", "D2"), values(run(con, r), "TDM_ID"));
    }

    @Test
    public void queryOfAnUnknownClassIsAnError() throws Exception {
        assertError(run(con, request("Query", "Drawing", null)), "ClassId");
    }

    @Test
    public void resultConversionKeepsEmptyValuesAndReportsAFailure() throws Exception {
        // A record list built in memory whose two records answer index 0 with an id and any other
        // index with a description; D1's description is null.
        MutableRecordList list = new MutableRecordList() {
            public Iterator getIterator(boolean flag) {
                IRecord empty = index -> index == 0 ? "D1" : null;
                IRecord full = index -> index == 0 ? "D2" : "gear report";
                return asList(empty, full).iterator();
            }
        };
        SmRecord columns = new SmRecord();
        columns.put("TDM_ID", "");
        columns.put("TDM_DESCRIPTION", "");
        list.copySmRecord(columns, list.addRecord());
        FFRequest r = request("Query", "Document", null);
        FFLogWriter log = new FFLogWriter("target/test-adapter.log");
        FFGroup group = new FFGroup();
        Util.processResults(r, group, list, 0, "Document", log);
        // D1's null description must come out as an empty string rather than dropping the
        // attribute or the object.
        assertEquals(asList("", "gear report"), values(group, "TDM_DESCRIPTION"));

        FFGroup moreColumnsThanTheRecords = new FFGroup();
        // With 3 in place of 0 the call must not throw; it must instead fill the group with an
        // error naming processResults.
        Util.processResults(r, moreColumnsThanTheRecords, list, 3, "Document", log);
        assertError(moreColumnsThanTheRecords, "processResults");
    }

    @Test
    public void updateChangesTheMatchingObjectsAndReturnsThemAfter() throws Exception {
        FFRequest r = request("Update", "Document", cond("ALL", "TDM_ID", "EQ", "D1"));
        r.addInputAtt(new FFAtt("TDM_DESCRIPTION", "Gear drawing rev B"));
        // Update returns the changed objects with their new values, and a later query by the new
        // description finds only D1.
        assertEquals(asList("Gear drawing rev B"), values(run(con, r), "TDM_DESCRIPTION"));
        assertEquals(asList("D1"), values(query(cond("ALL", "TDM_DESCRIPTION", "EQ", "Gear drawing rev B")), "TDM_ID"));

        FFRequest none = request("Update", "Document", cond("ALL", "TDM_ID", "EQ", "D9"));
        none.addInputAtt(new FFAtt("TDM_DESCRIPTION", "x"));
        assertError(run(con, none), "No object found to update.");
    }

    @Test
    public void deleteRemovesTheMatchingObjects() throws Exception {
        // Status 0 means success; deleting D1 a second time finds nothing and must fail with No
        // Objects Found.
        assertEquals(0, run(con, request("Delete", "Document", cond("ALL", "TDM_ID", "EQ", "D1"))).getStatusCode());
        assertEquals(asList("D2", "D3"), values(query(null), "TDM_ID"));
        assertError(run(con, request("Delete", "Document", cond("ALL", "TDM_ID", "EQ", "D1"))), "No Objects Found");
    }

    /**
     * The document is chosen with LK, so a pattern such as D* may select several. Given a part,
     * the request names it in the LinkedObject condition, as Attach and Detach need. Given null,
     * it asks for the linked Part's TDM_ID instead, as FollowLink needs.
     */
    private FFGroup link(String action, String document, String part, String direction) throws Exception {
        FFRequest r = request(action, "Document", cond("ALL", "TDM_ID", "LK", document));
        r.setInputParam("LinkedObjectType", "Part");
        r.setInputParam("Direction", direction);
        if (part != null) {
            r.setNamedCond("LinkedObject", cond("ALL", "TDM_ID", "EQ", part));
        } else {
            r.addOutputAtt("Part", "TDM_ID");
        }
        return run(con, r);
    }

    @Test
    public void attachFollowLinkAndDetachInEachDirection() throws Exception {
        // Each row holds a document, a part and a direction, and the empty direction is the third
        // case. D1 and D3 both link to P1, but each FollowLink starts from one document and so
        // returns one part.
        String[][] links = {{"D1", "P1", ""}, {"D2", "P2", "down"}, {"D3", "P1", "up"}};
        for (int i = 0; i < links.length; i++) {
            assertEquals(0, link("Attach", links[i][0], links[i][1], links[i][2]).getStatusCode());
            assertEquals(asList(links[i][1]), values(link("FollowLink", links[i][0], null, links[i][2]), "TDM_ID"));
        }
        for (int i = 0; i < links.length; i++) {
            assertEquals(0, link("Detach", links[i][0], links[i][1], links[i][2]).getStatusCode());
            assertEquals(Collections.emptyList(), values(link("FollowLink", links[i][0], null, links[i][2]), "TDM_ID"));
        }
    }

    @Test
    public void linkActionsRefuseTwoTargetsAndLinkOrUnlinkNothing() throws Exception {
        // D* matches all three documents, so a link action with several sources is refused.
        assertError(link("Attach", "D*", "P1", ""), "Too Many Target Objects");
        assertEquals(Collections.emptyList(), values(link("FollowLink", "D1", null, ""), "TDM_ID"));
        assertError(link("FollowLink", "D*", null, ""), "Too Many Target Objects");

        link("Attach", "D1", "P1", "");
        link("Attach", "D2", "P1", "");
        // D1 and D2 are both linked to P1 now, and the refused Detach must leave D1's link in
        // place.
        assertError(link("Detach", "D*", "P1", ""), "Too Many Target Objects");
        assertEquals(asList("P1"), values(link("FollowLink", "D1", null, ""), "TDM_ID"));
    }

    @Test
    public void followLinkUpWithoutOutputsReturnsTheLinkedClassAttributes() throws Exception {
        link("Attach", "D3", "P1", "up");
        FFRequest r = request("FollowLink", "Document", cond("ALL", "TDM_ID", "EQ", "D3"));
        r.setInputParam("LinkedObjectType", "Part");
        r.setInputParam("Direction", "up");
        // No output is requested, so the object carries the Part's attributes, and P1's MATERIAL
        // is expected to be present and empty.
        assertEquals(asList(""), values(run(con, r), "MATERIAL"));
    }

    @Test
    public void actionOnAClosedConnectionIsAnInvalidConnection() throws Exception {
        con.close();
        assertError(query(null), "invalid connection");
    }

    @Test
    public void executeFillsTheCallersRecord() throws Exception {
        cciRecordImpl out = new cciRecordImpl("out");
        // The three-argument CCI execute writes into the caller's record and returns true; the
        // input record may be null.
        assertTrue(con.createInteraction().execute(new FFInteractionSpec(request("Query", "Part", null)), null, out));
        assertEquals(asList("P1", "P2"), values(out.getGroup(), "TDM_ID"));
    }
}
