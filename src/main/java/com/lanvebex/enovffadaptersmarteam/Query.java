package com.lanvebex.enovffadaptersmarteam;

import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovffadapterbase.jca.actionObject;
import com.smarteam.client.api.embeddedscripts.soap.ConnectionModel;
import com.smarteam.client.api.embeddedscripts.soap.SOAPException;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;

/**
 * Runs a single-class query against the target class and returns its output attributes.
 */
public class Query implements actionObject
{
    private FFLogWriter logWriter;
    private boolean DEBUG = false;
    private ConnectionModel ctx = null;
    private boolean VERBOSE = false;
    private int numSubscribeAttrs;
    private String CaseSensitive = "false";
    private int MaxObjects = 0;
    private String SortBy = "";
    private String Sorted = "Asc";

    /**
    *Performs a query in ST thru the connection context and adds the
    *results to the response group.
    *
    *The processing can be summarized into the following list:
    *
    *   1- Prepare a query string.
    *   2- Perform the query.
    *   3- Process the results into the response group.
    *
    *@param inter - Interaction providing the connection.
    *@param Req - Request to be queried.
    *@param Rsp - Group receiving the results.
    *@param verbose - Verbose flag.
    *@param debug - Debugging flag to be used in this object by the error handling mechanism.
    *@param log - Log writer.
    */
    public void process(Interaction inter, FFRequest Req, FFGroup Rsp,
        boolean verbose, boolean debug, FFLogWriter log) throws ResourceException
    {
        logWriter = log;
        DEBUG = debug;
        VERBOSE = verbose;
	
		STConnection con=null;
		if(inter != null)
			con=(STConnection)inter.getConnection();
		if (con==null && debug==true)
			log.println("STQuery.process -  con is NULL");

        ctx = (con == null)? null : con.getSTContext();
		
        if(ctx == null)
		{
            Util.throwResourceException(Rsp,new String("STInteraction Query.process ERROR: invalid connection."),log);
            return;
        }
        
        // Counts all output attributes of the request, with no class filter as used in FollowLink.
        numSubscribeAttrs = Req.getOutputAtts().size();
        
        String queryString = createQueryString(Req);
        Object result = null;

        //Perform query in CTX.
        try
		{                   
           result = ctx.execute("javascript", queryString, null);
        }
        catch(SOAPException e){
             if (debug == true)
           	  log.println("ERROR: Query ST");
        
         	 // On a SOAP failure the managed connection is destroyed so it is not handed out
         	 // again, and the SOAP message is reported.
         	 try {
           	((STManagedConnection)(con.getManagedConnection())).destroy();
         	     }
         	catch(Exception ex){
		       if (debug == true)
		       log.println("Error releasing connection");
         	     }
         		 Util.throwResourceException(Rsp, e.getMessage(),log);
			return;
        }
		
			
        // Unlike FollowLink, a String result is not checked for here before processResults is
        // called.
        Util.processResults(Req, Rsp, result, numSubscribeAttrs, Req.getTarget(), log);

		
	    return;            

        
    }

    /**
    *Automatically prepares the query expression to be performed in ST.
    *@param Req - Request containing the target and conditions to be queried.
    *@return - A String containing the prepared query string.
    */
    private String createQueryString(FFRequest Req) throws ResourceException
    {
        if (DEBUG == true)
        	logWriter.println("STQuery.createQueryString called");

        CaseSensitive = Req.getInputParamValue("CaseSensitive","false");
        MaxObjects = Util.getMaxObjects(Req);
        SortBy = Req.getInputParamValue("SortBy","");
        Sorted = Req.getInputParamValue("Sorted","Asc");

        String query = "var Session = Context.SmSession;\r\n" +
            "var NewQuery = Session.ObjectStore.NewQuery();\r\n" +
            "var QueryDef = NewQuery.QueryDefinition;\r\n" +
            Util.addTargetToQuery(Req) +
            Util.addOutputsToQuery(Req.getOutputAtts(), "F", "newClass", logWriter) +
            Util.addConditionsToQuery(Req.getCondition(), "F", logWriter,"",true) +
            Util.addCaseSensitiveToQuery(CaseSensitive) +
            Util.addMaxObjectsToQuery(MaxObjects) +
            Util.addSortToQuery(SortBy,Sorted,"F") +
            "NewQuery.Run();\r\n" +
            Util.addReturnDataToQuery("", numSubscribeAttrs);
            
        if (DEBUG == true)
          logWriter.println(query);
            
        return query;
    }

}
