/*
 * Checks out exactly one matched object and returns its file. A generated script finds the object
 * by the request's target and conditions, requires its State to be 1, and returns the lifecycle
 * helper's CheckOut result. process treats a result beginning with "http" as the file location and
 * hands it to Util.putFileInOutgroup. Any other result, including the script's own error strings,
 * is reported through out. An exception from execution destroys the managed connection before the
 * error is reported.
 */
package com.lanvebex.enovffadaptersmarteam;

import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovffadapterbase.jca.actionObject;
import com.smarteam.client.api.embeddedscripts.soap.ConnectionModel;
import com.smarteam.client.api.embeddedscripts.soap.SOAPException;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;

public class CheckOut implements actionObject {
  private FFLogWriter logWriter;
  private boolean DEBUG = false;
  private ConnectionModel ctx = null;
  private boolean VERBOSE = false;

  private String CaseSensitive = "false";
  private String RevisionName = "";

	public CheckOut()
	{
	}

	public void process(Interaction interaction, FFRequest req, FFGroup out, boolean verbose, boolean debug, FFLogWriter log)
		throws ResourceException {
		
		logWriter = log;
		DEBUG = debug;
		VERBOSE = verbose;
		STConnection con = (STConnection) ((interaction != null) ? interaction.getConnection():null);
		if(con==null) logWriter.println("CheckOut.process -  con is NULL");
		
		ctx = (con != null)? con.getSTContext():null;
				
		if (ctx == null) {
			String errorMessage = "STInteraction CheckOut.process ERROR: invalid connection.";
			Util.throwResourceException(out, errorMessage, logWriter);
			return;
		}

        // The script is built before execution, and building it also stores CaseSensitive and
        // RevisionName in the fields.
        String params = createCheckOutString(req);

		Object result = null;
		try {
			result =
				ctx.execute(
					"javascript",
					params, null);

          if(debug) logWriter.println("CheckOut - ctx.execute returned");

		  // A result starting with "http" is taken as the file location; anything else is the
		  // script's error message and is reported through out.
		  if(result.toString().startsWith("http")) {
            if(debug) logWriter.println("Result is : " + result.toString());
              
            // Only a result beginning with "http" reaches this call; the script's own error
            // strings start with 'Error'.
            Util.putFileInOutgroup(result.toString(), out, logWriter);
              
          } else 
          {
            if(debug) logWriter.println("CheckOut - Invalid return string");
            if(debug) logWriter.println(result.toString());
            Util.throwResourceException(out, result.toString(), logWriter);
          }

		} catch (Exception e1) {
			String errorMessage = "";
			if(debug) logWriter.println("ERROR: Delete ST");
		
			// If destroying the connection fails, that failure is only logged, so the original
			// execution message is still reported.
			try {
			((STManagedConnection)con.getManagedConnection()).destroy();
			} catch (Exception e) 
			{
			if(debug) logWriter.println("Error releasing connection");
			}
			
			errorMessage = e1.getMessage();
			Util.throwResourceException(out, errorMessage, logWriter);
		    return;
		}
    
	}
	
	private String createCheckOutString(FFRequest req)
	  throws ResourceException {
	 
	  String params = "";
	  
	  if(DEBUG)
	      logWriter.println("STDownload.createDownloadString called");
	      
	  CaseSensitive = req.getInputParamValue("CaseSensitive", "false");
	  // RevisionName defaults to empty and is inserted escaped into a single-quoted literal of the
	  // CheckOut call.
	  RevisionName = req.getInputParamValue("RevisionName", "");
	  
	  // The State check is the reverse of CheckIn's: only State 1 is accepted here.
	  params = "var Session = Context.SmSession;\r\n" +
              "var NewQuery = Session.ObjectStore.NewQuery();\r\n" +
              "var QueryDef = NewQuery.QueryDefinition;\r\n" +
              Util.addTargetToQuery(req) +
              Util.addConditionsToQuery(req.getCondition(), "F", logWriter, "", true) +
              Util.addCaseSensitiveToQuery(CaseSensitive) +
              "NewQuery.Run();\r\n" +
              "var FirstObjects = Session.ObjectStore.CompositeObjectsFromData(NewQuery.QueryResult, true);\r\n" +
              "if (FirstObjects.Count != 1 ) {\r\n" +
              "  if (FirstObjects.Count > 1 )\r\n" +
              "    Context.Result = 'Error: Too Many Target Objects, Only One Allowed';\r\n" +
              "  else\r\n" +
              "    Context.Result = 'Error: No Object Found';\r\n" +
              "}\r\n" +
              "else {\r\n" +
              "  var theObjects = Session.ObjectStore.ObjectsFromData(NewQuery.QueryResult, true);\r\n" +
              "  var theObject = theObjects.Item(0);\r\n" +
              "  var State = theObject.Data.ValueAsInteger('State');\r\n" +
              "  if (State != 1)\r\n" +
              "    Context.Result = 'Error: Object in improper state'\r\n" +
              "  else {\r\n" +
              "    var LCHelper = Context.CreateObject('SmartLifecycleDemo.SmLifecycleHelper');\r\n" +
              "    LCHelper.Init(Context.SmSession);\r\n" +
              "    Context.Result = LCHelper.CheckOut(theObject.ClassId, theObject.ObjectId, theObject, '" + escapeScriptString(RevisionName) + "', '');\r\n" +
              "  }\r\n" +
              "}\r\n";
      if(DEBUG) {
        logWriter.println(params);
      }
	  return params;
	}

	// Escapes a value for use inside a single-quoted script string literal
	private static String escapeScriptString(String value) {
		if (value == null) return null;
		// Backslashes are doubled first, so the escapes added afterwards stay single. For example,
		// a\b'c becomes a\\b\'c.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

}
