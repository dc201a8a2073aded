package com.lanvebex.enovfederationserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FederationClassesTest {

    @Test
    public void toXMLEscapesTextAndWritesDataInBase64() {
        FFRequest request = new FFRequest("Query", "Document");
        request.setCondition(new FFCond("ALL").addAtt(new FFAtt("TDM_DESCRIPTION", "<a & \"b\">")));
        String xml = request.toXML();
        assertTrue(xml, xml.contains("&lt;a &amp; &quot;b&quot;&gt;"));

        FFGroup data = new FFGroup("f.bin", new FFData(new byte[] {0, 1, 2, (byte) 255}));
        assertTrue(data.toXML(), data.toXML().contains(">AAEC/w==</FFData>"));
    }

    @Test
    public void outputsAreKeptPerClassAndAllTogether() {
        FFRequest request = new FFRequest("FollowLink", "Document");
        request.addOutputAtt("Document", "TDM_ID");
        request.addOutputAtt("Part", "TDM_ID");
        request.addOutputAtt("Part", "State");
        assertEquals(3, request.getOutputAtts().size());
        assertEquals(2, request.getOutputAtts("Part").size());
        assertEquals(0, request.getOutputAtts("Assembly").size());
        assertEquals("dflt", request.getInputParamValue("Direction", "dflt"));
    }
}
