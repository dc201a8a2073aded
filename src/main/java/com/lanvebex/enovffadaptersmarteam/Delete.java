/*
 * Deletes every object that matches a federation request by running one generated JavaScript
 * script through the connection's context. process gets the ConnectionModel from the interaction's
 * STConnection and builds the script with createDeleteString. It runs the script with ctx.execute
 * and passes any non-string result to Util.processResults. The two methods share per-request state
 * through fields, so process must set logWriter and DEBUG before createDeleteString reads them. If
 * execute throws, the managed connection is destroyed before the message is handed on with
 * outputGroup.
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

public class Delete implements actionObject {
   private boolean DEBUG = false;
   private ConnectionModel ctx = null;
   private FFLogWriter logWriter;
   private boolean VERBOSE = false;
   private int numSubscribeAttrs;
   private String CaseSensitive = "false";
   private int MaxObjects = 0;

	public Delete() {
	}
	
	public void process(Interaction interaction, FFRequest request, FFGroup outputGroup, boolean verbose, boolean debug, FFLogWriter logWriter) throws ResourceException {

		this.logWriter = logWriter;
		DEBUG = debug;
		VERBOSE = verbose;
		STConnection con = null;

		if (interaction != null) {
		   con = (STConnection) interaction.getConnection();
		}
		
		if (DEBUG) {
		   if (con == null) {
		      logWriter.println("STDelete.process -  con is NULL");
		   }
		}
	
		if (con != null) {
			   // One null check on ctx below covers both cases: a null interaction and a
			   // connection that returns no context.
			   ctx = con.getSTContext();	
		} else {
			   ctx = null;
		}
	
		if (ctx == null) {
			//here - throw exception
			String message = new String("STInteraction Update.process ERROR: invalid connection.");
			Util.throwResourceException(outputGroup, message, logWriter);
			return;
		}
	
		// The number of requested output attributes, which Util.processResults receives along with
		// the raw script result.
		numSubscribeAttrs = request.getOutputAtts().size();
		
		String deleteStmt = createDeleteString(request);
		Object object = null;

		try {
			// The script ends by assigning Context.Result, and that value is what execute returns
			// here.
			object = ctx.execute("javascript", deleteStmt, null);
		} catch (Exception e) {
			if (DEBUG)
			{
				logWriter.println("ERROR: Delete ST");
			}
			try
			{
				// A failed execute destroys the managed connection instead of leaving it for
				// reuse. A failure while destroying it is only logged in debug mode, so the
				// original message from e still reaches outputGroup.
				STManagedConnection stmc = (STManagedConnection)con.getManagedConnection();
				stmc.destroy();
			} catch (Exception e1) {
				if (DEBUG)
				{
				   logWriter.println("Error releasing connection");
				}
			}

			Util.throwResourceException(outputGroup, e.getMessage(), logWriter);
			return;
		}
		

		// Check for error string from ctx.execute 
		if (object.getClass().toString().equals("class java.lang.String")) {
			Util.throwResourceException(outputGroup, object.toString(), logWriter);
			return;
		}

		Util.processResults(request, outputGroup, object, numSubscribeAttrs, 
			request.getTarget(), logWriter);
		
	}
	
	/**
	 * This method creates the javascript string for the delete operation.
	 */
	private String createDeleteString(FFRequest request) throws ResourceException
	{
		if (DEBUG) {
		   logWriter.println("STDelete.createDeleteString called");
		}
	    
		CaseSensitive = request.getInputParamValue("CaseSensitive", "false");
		// When the parameter is absent the default "0" is parsed. A non-numeric value makes
		// Integer.parseInt throw NumberFormatException, which leaves process before any script
		// runs.
		MaxObjects = Integer.parseInt(request.getInputParamValue("MaxObjects", "0"));
				
		// Each matched composite is reduced with ItemByRole('') to its base object, which is
		// cloned, and the clone is deleted. With zero matches the loop body never runs and only
		// the error string is returned.
		StringBuffer script = (new StringBuffer())
				.append("var Session = Context.SmSession;\r\n")
				.append("var NewQuery = Session.ObjectStore.NewQuery();\r\n")
				.append("var QueryDef = NewQuery.QueryDefinition;\r\n")
				.append("var returnString = '';\r\n")
				.append(Util.addTargetToQuery(request))
				.append(Util.addConditionsToQuery(request.getCondition(), "F", logWriter, "",true))
				.append(Util.addCaseSensitiveToQuery(CaseSensitive))
				.append(Util.addMaxObjectsToQuery(MaxObjects))
				.append("NewQuery.Run();\r\n")
				.append("var Objects = Session.ObjectStore.CompositeObjectsFromData(NewQuery.QueryResult, true);\r\n")
				.append("if (Objects.Count == 0) {\r\n")
				.append("  returnString = 'Error: No Objects Found';\r\n")
				.append("}\r\n") 
				.append("var i;\r\n")
				.append("for (i=0;i<Objects.Count;++i) {\r\n")
				.append("    var OneObject = Objects.Item(i).ItemByRole('');\r\n")
				.append("    var EditableObject = OneObject.Clone();\r\n")
				.append("    EditableObject.Delete();\r\n")
				.append("}\r\n")
				.append("if (returnString == '') \r\n")
				.append("\tContext.Result = Context.CreateObject('SmRecList.SmRecordList');\r\n")
				.append("else \r\n")
				.append("   Context.Result = returnString;");
		
		
		String deleteStmt = script.toString();
		
		
		if (DEBUG)
		{
			logWriter.println(deleteStmt);
		}
		
		return deleteStmt;
	}

}
