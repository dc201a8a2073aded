/*
 * Removes links between two sets of objects by generating and running one JavaScript script on the
 * connection's context. The script first queries the request target with its main condition, then
 * queries LinkedObjectType with the condition named LinkedObject. It then calls an unlink method
 * on every pair drawn from the two result sets. Direction picks both the unlink call and how the
 * link class is found, and OneToOne limits each side to a single object. process handles the
 * connection, execution and error reporting, while both methods read and write the request values
 * kept in shared fields.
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

public class Detach implements actionObject {
   private boolean DEBUG = false;
   private ConnectionModel ctx = null;
   private FFLogWriter logWriter;
   private boolean VERBOSE = false;
   private int numSubscribeAttrs;
   private String CaseSensitive = "false";
   private int MaxObjects = 0;
   private String Target = "";
   private String LinkedObjectType = "";
   private String Direction = "";
   private String OneToOne = "true";

	public Detach() {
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
		      logWriter.println("Detach.process -  con is NULL");
		   }
		}
	
		if (con != null) {
			   ctx = con.getSTContext();	
		} else {
			   ctx = null;
		}
	
		if (ctx == null) {
			//here - throw exception
			String message = new String("STInteraction Detach.process ERROR: invalid connection.");
			Util.throwResourceException(outputGroup, message, logWriter);
			return;
		}
		
		Target = request.getTarget();
		// LinkedObjectType defaults to the target type, so when it is absent both queries search
		// the same class.
		LinkedObjectType = request.getInputParamValue("LinkedObjectType", Target);
		
		String createLinkString = createDetachString(request);
		Object object = null;

		try {
			// If execute throws, the managed connection is destroyed before the message goes to
			// outputGroup. A failure to destroy it is only logged in debug mode.
			object = ctx.execute("javascript", createLinkString, null);
		} catch (Exception e) {
			if (DEBUG)
			{
				logWriter.println("ERROR: CreateLink ST");
			}
			try
			{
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
	 * This method creates the javascript string for the detach operation.
	 */
	private String createDetachString(FFRequest request) throws ResourceException
	{
		if (DEBUG) {
		   logWriter.println("STDetach.createDetachString called");
		}
	    
		CaseSensitive = request.getInputParamValue("CaseSensitive", "false");
		// The same CaseSensitive and MaxObjects settings are applied to both queries built below.
		MaxObjects = Util.getMaxObjects(request);
		Direction = request.getInputParamValue("Direction","");
		OneToOne = request.getInputParamValue("OneToOne", "true");
		
		// First query: the target class with the main condition, with its results kept in the
		// script variable Objects.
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
		.append("var Objects = Session.ObjectStore.CompositeObjectsFromData(NewQuery.QueryResult, true);\r\n");
		
		// NewQuery and QueryDef are reassigned, not redeclared, so the second query reuses the
		// script variables. secondClass is looked up by name from LinkedObjectType, which is
		// escaped because it lands inside a single-quoted literal.
		String secondScript = script
		.append("NewQuery = Session.ObjectStore.NewQuery();\r\n")
		.append("QueryDef = NewQuery.QueryDefinition;\r\n")
		.append("var secondClass = Session.MetaInfo.SmClassByName('" + escapeScriptString(LinkedObjectType) +"');\r\n")
		.append("QueryDef.Roles.Add(secondClass.ClassId, 'F');\r\n")
		.append(Util.addConditionsToQuery(request.getNamedCond("LinkedObject"), "F", logWriter, "",true))

		.append(Util.addCaseSensitiveToQuery(CaseSensitive))
		.append(Util.addMaxObjectsToQuery(MaxObjects))
		
		.append("NewQuery.Run();\r\n")
		.append("var OtherObjects = Session.ObjectStore.CompositeObjectsFromData(NewQuery.QueryResult, true);\r\n")
		.append("if (Objects.Count == 0 || OtherObjects.Count == 0) {\r\n")
		.append("  returnString = 'Error: No Objects Found';\r\n")
		.append("}\r\n")
		.toString();
		
		if (OneToOne.equalsIgnoreCase("true")) {
			// In one-to-one mode, more than one object on either side is reported as an error. The
			// error check comes before the loops, which then do not run.
			secondScript = secondScript + 
			"if (Objects.Count > 1 || OtherObjects.Count > 1) {\r\n" +
			"  returnString = 'Error: Too Many Target Objects, Only One Allowed';\r\n" + 
			"}\r\n";
		}
		
		String getLinkClass;
		
		// Any Direction other than up or down, including the empty default, uses the first link
		// class returned by GeneralLinks.GetLinkClasses. If there is none, returnString is set and
		// LinkClassId stays unassigned, but the pair loop only runs when returnString is empty.
		if (!Direction.equalsIgnoreCase("down") && !Direction.equalsIgnoreCase("up"))
		{		
			getLinkClass =  new StringBuffer(secondScript)
			.append("relatedClasses = newClass.GeneralLinks.GetLinkClasses(secondClass.ClassId);\r\n")
			.append("if (relatedClasses.Count == 0) {\r\n")
			.append("   returnString = 'Classes not related';\r\n")
			.append("}\r\n")
			.append("else\r\n")
			.append("LinkClassId = relatedClasses.Item(0).ClassId;\r\n")
			.toString();
		}
		else{
			// For up or down, the hierarchical link class between the two classes is used instead,
			// with secondClass passed first.
			getLinkClass =  new StringBuffer(secondScript)
					.append("LinkClassId = Session.Metainfo.HierarchicalLinkClassByClasses(secondClass.ClassId, newClass.ClassId);\r\n")
					.toString();			
		}
		
		// The outer for loop is the single statement guarded by if (returnString == ''), so any
		// earlier error skips every unlink. Every pair is visited: with 2 target objects and 3
		// linked objects, 6 unlink calls run.
		String createLink = new StringBuffer(getLinkClass) 
		.append("var i;\r\n")
		.append("if (returnString == '')\r\n")
		.append("for (i=0;i<Objects.Count;++i) {\r\n")
		.append("    var OneObject = Objects.Item(i).ItemByRole('');\r\n")
		.append("    for (j=0;j<OtherObjects.Count;j++) {\r\n")
		.append("        var OneOtherObject = OtherObjects.Item(j).ItemByRole('');\r\n")
		.toString();
		
		String linkObj;
		
		// Direction is matched case-insensitively. up calls UnlinkParent, down calls UnlinkChild,
		// and anything else calls UnlinkRelation, each on the target object with the linked object
		// as argument.
		if (Direction.equalsIgnoreCase("up")) {
			linkObj = new StringBuffer(createLink)
			.append("    LinkObject = OneObject.UnlinkParent(LinkClassId, OneOtherObject);\r\n")
		    .toString();
		}
		else if (Direction.equalsIgnoreCase("down")) {
			linkObj = new StringBuffer(createLink)
			.append("    LinkObject = OneObject.UnlinkChild(LinkClassId, OneOtherObject);\r\n")
		    .toString();
		}
		else {
			linkObj = new StringBuffer(createLink)
			.append("    LinkObject = OneObject.UnlinkRelation(LinkClassId, OneOtherObject);\r\n")
		    .toString();
		
	    }
		
		// These braces close the inner and outer loops opened in createLink, so they must stay
		// matched with those loop heads.
		String createLinkScript = new StringBuffer(linkObj)
		.append("    }\r\n")
		.append("}\r\n")
		.append("if (returnString == '') \r\n")
		.append("\tContext.Result = Context.CreateObject('SmRecList.SmRecordList');\r\n")
		.append("else \r\n")
		.append("   Context.Result = returnString;")

		.toString();
		
		if (DEBUG)
		{
			logWriter.println(createLinkScript);
		}
		
		return createLinkScript;
	}

	/**
	 * Escapes a value for use inside a quoted javascript string literal.
	 */
	private static String escapeScriptString(String value)
	{
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}


}
