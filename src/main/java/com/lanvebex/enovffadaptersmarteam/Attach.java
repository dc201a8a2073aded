/*
 * Links the objects found by one query to the objects found by a second query, using a JavaScript
 * script that runs on the connection's script context. process gets the context from the
 * interaction's connection and reads Target and LinkedObjectType. It then calls
 * createAttachString, which stores the other request parameters in fields and builds the script.
 * The kind of result decides the outcome: a String is the script's error message, and any other
 * object goes to Util.processResults. If execution throws, the managed connection is destroyed and
 * the exception message is reported through out.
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

public class Attach implements actionObject {
  private FFLogWriter logWriter;
  private boolean DEBUG = false;
  private ConnectionModel ctx = null;
  private boolean VERBOSE = false;
  private int numSubscribeAttrs;

  /**
   * Each call overwrites these request values, so one instance holds only the latest request's
   * values, and concurrent calls on it would overwrite each other's values.
   */
  private String CaseSensitive = "false";
  private int MaxObjects = 0;
  private String Target = "";
  private String LinkedObjectType = "";
  private String Direction = "";
  private String OneToOne = "true";

	public Attach()
	{
	}

	public void process(Interaction interaction, FFRequest req, FFGroup out, boolean verbose, boolean debug, FFLogWriter log)
		throws ResourceException {
		
		logWriter = log;
		DEBUG = debug;
		VERBOSE = verbose;
		// A null interaction gives a null connection and then a null context, so the request stops
		// at the invalid-connection error below.
		STConnection con = (STConnection) ((interaction != null) ? interaction.getConnection():null);
		if(con==null && debug) {
		    logWriter.println("Attach.process -  con is NULL");
		}
		
		ctx = (con != null)? con.getSTContext():null;
				
		if (ctx == null) {
			String errorMessage = new String("STInteraction CreateLink.process ERROR: invalid connection.");
			Util.throwResourceException(out, errorMessage, logWriter);
			return;
		}

        Target = req.getTarget();
        // LinkedObjectType defaults to Target, so without that parameter the objects are linked to
        // objects of their own class.
        LinkedObjectType = req.getInputParamValue("LinkedObjectType", Target);
        String params = createAttachString(req);

		Object result = null;
		try {
			result =
				ctx.execute(
					"javascript",
					params, null);

		} catch (Exception e1) {
			String errorMessage = "";
			if(debug) logWriter.println("ERROR: Attach ST");
		
			// If destroying the connection fails, that failure is only logged, so the original
			// execution error still reaches out.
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
		
		// A plain string result carries the script's error message
		String resString = result.getClass().toString();
		// On success the script returns a record list and on error a plain message, so the class
		// of the result tells the two apart.
		if(resString.equals("class java.lang.String")) 
		{
		    Util.throwResourceException(out, result.toString(), logWriter);
		    return;
		}
    
   		Util.processResults(req, out, result, numSubscribeAttrs, req.getTarget(), logWriter);
	}
	
	private String createAttachString(FFRequest req)
	  throws ResourceException {
	 
	  String params = "";
	  
	  if(DEBUG)
	      logWriter.println("STAttach.createAttachString called");
	      
	  // The parameters default to case-insensitive matching and one-to-one linking, and Direction
	  // is empty, which selects a one-level link below.
	  CaseSensitive = req.getInputParamValue("CaseSensitive", "false");
	  MaxObjects = Util.getMaxObjects(req);
	  Direction = req.getInputParamValue("Direction", "");
	  OneToOne = req.getInputParamValue("OneToOne", "true");
	  
	  // Both queries use role 'F'. The first query uses the request's condition and the second
	  // uses the named condition "LinkedObject", so the two sets can be chosen independently. An
	  // empty set on either side sets the error string.
	  params = "var Session = Context.SmSession;\r\n" +
              "var NewQuery = Session.ObjectStore.NewQuery();\r\n" +
              "var QueryDef = NewQuery.QueryDefinition;\r\n" +
              "var returnString = '';\r\n" +
              Util.addTargetToQuery(req) +
              Util.addConditionsToQuery(req.getCondition(), "F", logWriter, "", true) +
              Util.addCaseSensitiveToQuery(CaseSensitive) +
              Util.addMaxObjectsToQuery(MaxObjects) +
              "NewQuery.Run();\r\n" +
              "var Objects = Session.ObjectStore.CompositeObjectsFromData(NewQuery.QueryResult, true);\r\n" +
              "NewQuery = Session.ObjectStore.NewQuery();\r\n" +
              "QueryDef = NewQuery.QueryDefinition;\r\n" +
              "var secondClass = Session.MetaInfo.SmClassByName('" + escapeScriptString(LinkedObjectType) + "');\r\n" +
              "QueryDef.Roles.Add(secondClass.ClassId, 'F');\r\n" +
              Util.addConditionsToQuery(req.getNamedCond("LinkedObject"), "F", logWriter, "", true) +
              Util.addCaseSensitiveToQuery(CaseSensitive) +
              Util.addMaxObjectsToQuery(MaxObjects) +
              "NewQuery.Run();\r\n" +
              "var OtherObjects = Session.ObjectStore.CompositeObjectsFromData(NewQuery.QueryResult, true);\r\n" +
              "if (Objects.Count == 0 || OtherObjects.Count == 0) {\r\n" +
              "  returnString = 'Error: No Objects Found';\r\n" +
              "}\r\n";
              // Only the exact value "true", in any case, enforces single matches. Any other
              // OneToOne value lets many-to-many linking proceed.
              if(OneToOne.equalsIgnoreCase("true")) {
                params = params + "if (Objects.Count > 1 || OtherObjects.Count > 1) {\r\n" +
                "  returnString = 'Error: Too Many Target Objects, Only One Allowed';\r\n" +
                "}\r\n";
              }
              // "up" and "down" use a hierarchical link class. Any other Direction takes the first
              // general link class between the two classes, and an empty list gives 'Classes not
              // related'. A later error assignment replaces an earlier one.
              if (Direction.equalsIgnoreCase("down") || Direction.equalsIgnoreCase("up")) {
                params = params + "LinkClassId = Session.Metainfo.HierarchicalLinkClassByClasses(secondClass.ClassId, newClass.ClassId);\r\n";
              } else {
                params = params + "relatedClasses = newClass.GeneralLinks.GetLinkClasses(secondClass.ClassId);\r\n" +
                "if (relatedClasses.Count == 0) {\r\n" +
                "   returnString = 'Classes not related';\r\n" +
                "}\r\n" +
                "else\r\n" +
                "LinkClassId = relatedClasses.Item(0).ClassId;\r\n";
              }
              // The empty record is passed as link attributes, so links are created with no
              // attribute values; after an error no link is created.
              params = params + "var i;\r\n" +
              "var linkAtts = Context.CreateObject('SmRecList.SmRecord');\r\n" +
              "if (returnString == '')\r\n" +
              "for (i=0;i<Objects.Count;++i) {\r\n" +
              "    var OneObject = Objects.Item(i).ItemByRole('');\r\n" +
              "    for (j=0;j<OtherObjects.Count;j++) {\r\n" +
              "        var OneOtherObject = OtherObjects.Item(j).ItemByRole('');\r\n";
              // The nested loops link every pair: 2 objects and 3 other objects give 6 link calls.
              if (Direction.equalsIgnoreCase("up")) {
                params = params + "    LinkObject = OneObject.LinkToParent(LinkClassId, OneOtherObject, linkAtts);\r\n";
              } else if (Direction.equalsIgnoreCase("down")) {
                params = params + "    LinkObject = OneObject.LinkToChild(LinkClassId, OneOtherObject, linkAtts);\r\n";
              } else {
                params = params + "    LinkObject = OneObject.LinkOneLevel(LinkClassId, OneOtherObject, linkAtts);\r\n";
              }
              // On success the result is an empty record list, which process forwards to
              // Util.processResults; otherwise the result is the error string.
              params = params + "    }\r\n" +
              "}\r\n" +
              "if (returnString == '') \r\n" +
              "\tContext.Result = Context.CreateObject('SmRecList.SmRecordList');\r\n" +
              "else \r\n" +
              "   Context.Result = returnString;";
      if(DEBUG) {
        logWriter.println(params);
      }
	  return params;
	}

	// Escapes a value for use inside a single-quoted script string literal
	private static String escapeScriptString(String value) {
		if (value == null) return null;
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again. For example, O'Brien becomes O\'Brien, and a value holding a line
		// break keeps the literal on one script line.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

}
