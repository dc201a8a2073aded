/*
 * Creates one object of the request's target class from the request's input attributes through a
 * generated script. The script creates the object, adds all attributes with default values,
 * overwrites those named in the input attributes and inserts it. It returns a record list holding
 * a copy of the object's data, which process passes to Util.processResults. If execution throws,
 * the managed connection is destroyed and the exception message is reported through out.
 */
package com.lanvebex.enovffadaptersmarteam;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovffadapterbase.jca.actionObject;
import com.smarteam.client.api.embeddedscripts.soap.ConnectionModel;
import com.smarteam.client.api.embeddedscripts.soap.SOAPException;

import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;

public class Create implements actionObject {
  private FFLogWriter logWriter;
  private boolean DEBUG = false;
  private ConnectionModel ctx = null;
  private boolean VERBOSE = false;
  /**
   * Set by addInputsToCreate to the number of input attributes.
   */
  private int numSubscribeAttrs;

	public Create()
	{
	}

	public void process(Interaction interaction, FFRequest req, FFGroup out, boolean verbose, boolean debug, FFLogWriter log)
		throws ResourceException {
		
		logWriter = log;
		DEBUG = debug;
		VERBOSE = verbose;
		STConnection con = (STConnection) ((interaction != null) ? interaction.getConnection():null);
		if(con==null && debug) logWriter.println("Create.process -  con is NULL");
		
		ctx = (con != null)? con.getSTContext():null;
				
		if (ctx == null) {
			String errorMessage = new String("STInteraction Create.process ERROR: invalid connection.");
			Util.throwResourceException(out, errorMessage, logWriter);
			return;
		}

        String params = createCreateString(req);

		Object result = null;
		try {
			result =
				ctx.execute(
					"javascript",
					params, null);

		} catch (Exception e1) {
			String errorMessage = "";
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
		
    
   		// The script's record list, or whatever execute returned, goes straight to
   		// Util.processResults with an attribute count of 0.
   		Util.processResults(req, out, result, 0, req.getTarget(), logWriter);
	}
	
	private String createCreateString(FFRequest req)
	  throws ResourceException {
	 
	  String params = "";
	  
	  if(DEBUG)
	      logWriter.println("STCreate.createCreateString called");
	      
	  // Defaults are set before the input values are applied, so an input value replaces the
	  // default for its attribute. Insert runs only after all values are set.
	  params = "var Session = Context.SmSession;\r\n" +
              addTargetToCreate(req) +
              "NewObject.AddAllAttributes();\r\n" +
              "NewObject.SetDefaultValues();\r\n" +
              addInputsToCreate(req) +
              "NewObject.Insert();\r\n" +
              "var ResultRecordList = Context.CreateObject('SmRecList.SmRecordList');\r\n" +
              "n = ResultRecordList.AddRecord();\r\n" +
              "ResultRecordList.CopySmRecord(NewObject.data, n);\r\n" +
              "Context.Result = ResultRecordList;";
      if(DEBUG)
        logWriter.println(params);
      
	  return params;
	}
	
	private String addTargetToCreate(FFRequest req)
	  throws ResourceException {
	    
	  String paramString = "";
	  String target = req.getTarget();
	  
	  // The target class name is escaped so that a quote in it cannot end the literal.
	  paramString = "var newClass = Session.MetaInfo.SmClassByName('" + escapeScriptString(target) + "');\r\n" +
                  "var NewObject = Session.ObjectStore.NewObject(newClass.ClassId);\r\n";
                  
	  return paramString;
	}

	private String addInputsToCreate(FFRequest req)
		throws ResourceException {

		String params = "";
		String paramString = "";
		String pName = "";
		String pValue = "";

		Vector atts = req.getInputAtts();

		// Without input attributes the object is inserted with its default values only.
		numSubscribeAttrs = atts.size();

		if (numSubscribeAttrs == 0)
			return "";


		for (int i = 0; i < numSubscribeAttrs; i++) {
			FFAtt attr = (FFAtt) atts.get(i);
  			pName = attr.getName();
			pValue = attr.getValue().getValue();
			// Every value is written as a string literal. For example, name Title with value
			// O'Neil gives NewObject.Value('Title') = 'O\'Neil'.
			paramString = "NewObject.Value('" + escapeScriptString(pName) + "') = '" + escapeScriptString(pValue) + "';\r\n";
			params += paramString;
		}

		return params;
	}

	// Escapes a value for use inside a single-quoted script string literal
	private static String escapeScriptString(String value) {
		if (value == null) return null;
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; a null value stays null.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

}
