/*
 * Builds a managed connection factory by hand, gets a CCI connection and one interaction from it,
 * runs two Create requests and then one Query request through that single interaction, and prints
 * each response group as XML. The print helper wraps each request in an FFInteractionSpec, passes
 * no output record, and reads the group from the record that execute returns. The interaction and
 * connection are closed only after the last request, the interaction first.
 */
package com.lanvebex.enovffadaptersmarteam.example;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFCond;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFValue;
import com.lanvebex.enovffadapterbase.jca.FFConnectionSpec;
import com.lanvebex.enovffadapterbase.jca.FFInteractionSpec;
import com.lanvebex.enovffadapterbase.jca.cciRecordImpl;
import com.lanvebex.enovffadaptersmarteam.STManagedConnectionFactory;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;

/**
 * Drives the adapter as a caller without a container does: configures the factory as ra.xml would,
 * creates two Documents on the SmarTeam stand-in's Demo database, queries them and prints each
 * response.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        STManagedConnectionFactory mcf = new STManagedConnectionFactory();
        mcf.setSTUrl("http://localhost/SmarTeam");
        mcf.setSTDatabase("Demo");
        mcf.setDirUser("admin");
        mcf.setDirCredentials("admin");
        mcf.setLOGFILE("target/example.log");

        ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
        // The spec carries the same user and password as the directory settings above.
        Connection con = cf.getConnection(new FFConnectionSpec("admin", "admin"));
        Interaction interaction = con.createInteraction();

        // Each row is an id and a description, so adding a row adds one more Create request of the
        // same shape.
        String[][] documents = {{"DOC-001", "Gearbox assembly drawing"}, {"DOC-002", "Gearbox test report"}};
        for (int i = 0; i < documents.length; i++) {
            FFRequest create = new FFRequest("Create", "Document");
            create.addInputAtt(new FFAtt("TDM_ID", documents[i][0]));
            create.addInputAtt(new FFAtt("TDM_DESCRIPTION", documents[i][1]));
            print(interaction, create);
        }

        FFRequest query = new FFRequest("Query", "Document");
        query.addOutputAtt("Document", "TDM_ID");
        query.addOutputAtt("Document", "TDM_DESCRIPTION");
        // The ALL condition holds a single term, so the query is filtered by that description term
        // with operator LK alone.
        query.setCondition(new FFCond("ALL").addAtt(new FFAtt("TDM_DESCRIPTION", new FFValue("*report", "LK"))));
        print(interaction, query);

        // The interaction is closed before the connection that created it.
        interaction.close();
        con.close();
    }

    private static void print(Interaction interaction, FFRequest request) throws Exception {
        // With a null output record the response can only come back as the return value, which is
        // cast to cciRecordImpl; any other Record type would throw ClassCastException here.
        cciRecordImpl response = (cciRecordImpl) interaction.execute(new FFInteractionSpec(request), null);
        System.out.println(response.getGroup().toXML());
    }
}
