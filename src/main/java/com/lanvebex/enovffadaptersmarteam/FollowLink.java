/*
 * Runs a follow-link query against the ST session by building a JavaScript script and executing it
 * through the connection's ConnectionModel. process gets the connection from the interaction,
 * reads the target class and the linked object type from the request, builds the script with
 * createFollowLinkString, runs it, and passes the result to Util.processResults. The script first
 * finds the single target object that matches the request condition. It then starts a new query
 * that joins the target, link and linked classes under roles F, L and S, with Direction choosing
 * which side plays which role. process and createFollowLinkString fill fields such as TargetClass,
 * Direction and subscribeAttrs, and the helper methods read them, so the helpers depend on that
 * order.
 */
package com.lanvebex.enovffadaptersmarteam;

import com.lanvebex.enovfederationserver.FFCond;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovffadapterbase.jca.actionObject;
import com.smarteam.client.api.embeddedscripts.soap.ConnectionModel;
import com.smarteam.client.api.embeddedscripts.soap.SOAPException;

import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;

public class FollowLink implements actionObject
{
    private FFLogWriter logWriter;
    private boolean DEBUG = false;
    private ConnectionModel ctx = null;
    private boolean VERBOSE = false;
    private int numSubscribeAttrs;
    private String TargetClass = "";
    private String LinkedObjectClass = "";
    /**
     * Empty selects the first general link class, "up" swaps the target into role S, and any other
     * value follows the default hierarchical link downward.
     */
    private String Direction = "";
    private String CaseSensitive = "false";
    private int MaxObjects = 0;
    private String SortBy = "";
    private String Sorted = "Asc";
    /**
     * Output attributes requested for the linked class; their count is passed on as the number of
     * returned columns.
     */
    private Vector subscribeAttrs;
    
    public void process(Interaction inter, FFRequest Req, FFGroup Rsp,
    	boolean verbose, boolean debug, FFLogWriter log) throws ResourceException
    {
    	logWriter = log;
    	DEBUG = debug;
    	VERBOSE = verbose;
	
		STConnection con=null;
		if(inter!=null)
			con=(STConnection)inter.getConnection();
	
		if (con==null && debug==true)
			log.println("FollowLink.process -  con is NULL");

    	ctx = (con == null)? null : con.getSTContext();
		
        if(ctx == null){
            Util.throwResourceException(Rsp,
            		new String("STInteraction FollowLink.process ERROR: invalid connection."),
            		log);
            return;
        }
        
    	TargetClass = Req.getTarget();

		if("".equals(TargetClass)){
	  	    if (debug == true)
	    	   	  log.println("ERROR: FollowLink TargetClass NULL");
  
		    Util.throwResourceException(Rsp,
	    		new String("TargetClass is NULL"),
    		log);
			
		    return;
		}
    	
    
    	// Defaults to the target class, so without the parameter the link is followed between
    	// objects of the same class.
    	LinkedObjectClass = Req.getInputParamValue("LinkedObjectType",TargetClass);
        
    	log.println("BCQ::LinkedObjectType is : " + LinkedObjectClass);
    		    	
    	// Outputs are taken for the linked class rather than the target, because the returned rows
    	// are the linked objects.
    	subscribeAttrs = Req.getOutputAtts(LinkedObjectClass);
    	numSubscribeAttrs = subscribeAttrs.size();
    	
    	log.println("BCQ::numSubscribeAttrs is : " + numSubscribeAttrs);
	    
    	String queryString = createFollowLinkString(Req);
    	Object result = null;

    	try{                   
           // On success the returned object is either result data or a String carrying an error
           // text.
           result = ctx.execute("javascript", queryString, null);
    	}
     	catch(SOAPException e){
    	    if (debug == true)
    	   	  log.println("ERROR: Query ST");
        
        	 // The managed connection is destroyed after a script failure; a failure while
        	 // destroying is only logged, so the original SOAP message is still what gets
        	 // reported.
        	 try {
		      ((STManagedConnection)(con.getManagedConnection())).destroy();
        	}
        	catch(Exception ex)
        	{
		       if (debug == true)
                  log.println("Error releasing connection");
        	}
        
        	 Util.throwResourceException(Rsp, e.getMessage(), log);
             return;            
    	}
       	
    	 if (debug == true)
         	log.println( result.getClass());
       
       	// A String result is passed on as an error, for example the 'Classes not related' or 'Too
       	// Many Target Objects' texts that the script's own error branches assign to
       	// Context.Result.
       	if(result.getClass().toString().equals("class java.lang.String")){
            Util.throwResourceException(Rsp,result.toString(), log);
               return;
        }
       
        
       	// Rows are read with the linked class name and its attribute count, matching the outputs
       	// added in createFollowLinkString.
       	Util.processResults(Req, Rsp, result, numSubscribeAttrs, LinkedObjectClass, log);
              
        return;

    }

    /**
     * Builds the script in a fixed order: target lookup, roles, outputs, conditions and sort, case
     * and limit, run, return data, then the closing braces.
     */
    private String createFollowLinkString(FFRequest Req) throws ResourceException
    {
    	if (DEBUG == true)
    		logWriter.println("STFollowLink.createFollowLinkString called");

    	// These reads must come before the script text is assembled, because addPreQuery and
    	// addClassesAndRoles read CaseSensitive and Direction from these fields.
    	CaseSensitive = Req.getInputParamValue("CaseSensitive","false");
    	MaxObjects = Util.getMaxObjects(Req);
    	SortBy = Req.getInputParamValue("SortBy","");
    	Sorted = Req.getInputParamValue("Sorted","Asc");
    	Direction = Req.getInputParamValue("Direction","");

    	String query = "var Session = Context.SmSession;\r\n" +
    		"var NewQuery = Session.ObjectStore.NewQuery();\r\n" +
    		"var QueryDef = NewQuery.QueryDefinition;\r\n" +
    		addPreQuery(Req) +
    		addClassesAndRoles(Req);

    	// With no direction the first general link class between the two classes is used, and the
    	// linked objects hold role S; without one, the rest of the script is skipped.
    	if (Direction.equalsIgnoreCase(""))
    	{
    		// For example, if GetLinkClasses finds no link class between the two classes, the
    		// script only sets 'Classes not related'; otherwise it uses Item(0) as role L.
    		query += "var relatedClasses = TargetClass.GeneralLinks.GetLinkClasses(LinkedObjectClass.ClassId);\r\n" +
    			"if (relatedClasses.Count == 0) {\r\n" +
    			"   Context.Result = 'Classes not related';\r\n" +
    			"}\r\n" +
    			"else {\r\n" +
    			"var LinkClass = relatedClasses.Item(0);\r\n" +
    			"QueryDef.Roles.Add(LinkClass.ClassId, 'L');\r\n" +
    			Util.addOutputsToQuery(subscribeAttrs, "S", "LinkedObjectClass", logWriter) +
    			Util.addSortToQuery(SortBy, Sorted, "S") +
    			addConditions(Req, "F","S");
    	}
    	else if (Direction.equalsIgnoreCase("up"))
    	{
    		// With "up" the linked objects are role F, so outputs and sort use F, the request
    		// condition goes on the target side S, and the LinkedObject condition goes on F.
    		query += "QueryDef.Roles.Add(TargetClass.DefaultHierachicalClassId, 'L');\r\n" +
    			Util.addOutputsToQuery(subscribeAttrs, "F", "LinkedObjectClass", logWriter) +
    			addConditions(Req, "S", "F") +
    			Util.addSortToQuery(SortBy, Sorted, "F");
    	}
    	else
    	{
    		// Any non-empty direction other than "up" uses the same hierarchical link class as
    		// "up", but with the target as F and the linked objects as S.
    		query += "QueryDef.Roles.Add(TargetClass.DefaultHierachicalClassId, 'L');\r\n" +
    			Util.addOutputsToQuery(subscribeAttrs, "S", "LinkedObjectClass", logWriter) +
    			addConditions(Req, "F", "S") +
    			Util.addSortToQuery(SortBy, Sorted, "S");
    	}

    	query += Util.addCaseSensitiveToQuery(CaseSensitive) +
    		Util.addMaxObjectsToQuery(MaxObjects) +
    		"NewQuery.Run();\r\n";

    	// Data is read from the role held by the linked objects: F for "up", otherwise S.
    	if (Direction.equalsIgnoreCase("up"))
    	{
    		query += Util.addReturnDataToQuery("F", numSubscribeAttrs);
    	}
    	else
    	{
    		query += Util.addReturnDataToQuery("S", numSubscribeAttrs);
    	}
    	
    	// closes the else block opened for related classes, then the one opened in addPreQuery
    	if (Direction.equalsIgnoreCase(""))
    		query += "}\r\n";
    	query += "}\r\n";

    	if (DEBUG == true)
    		logWriter.println(query);

    	return query;
    }

    private String addClassesAndRoles(FFRequest Req) throws javax.resource.ResourceException{
    	// Class names are escaped before they go into single-quoted literals, so a name like A'B
    	// becomes 'A\'B' instead of ending the literal early.
    	String query = "var TargetClass = Session.MetaInfo.SmClassByName('"+escapeScriptString(TargetClass)+"');\r\n" +
    		"var LinkedObjectClass = Session.MetaInfo.SmClassByName('"+escapeScriptString(LinkedObjectClass)+"');\r\n";

    	// Only "up" puts the target in role S; the empty and downward directions both put it in F.
    	if (Direction.equalsIgnoreCase("up"))
    	{
    		query += "QueryDef.Roles.Add(TargetClass.ClassId, 'S');\r\n" +
    		"QueryDef.Roles.Add(LinkedObjectClass.ClassId, 'F');\r\n";
    	}
    	else
    	{
    		query += "QueryDef.Roles.Add(TargetClass.ClassId, 'F');\r\n" +
    		"QueryDef.Roles.Add(LinkedObjectClass.ClassId, 'S');\r\n";
    	}

    	return query;
    }

    // Escapes a value for use inside a single-quoted script string literal
    private static String escapeScriptString(String value)
    {
    	if (value == null)
    		return null;
    	// Backslashes are doubled first so that the backslashes added afterwards for quotes and
    	// line breaks are not doubled again; for example a'b becomes a\'b.
    	return value.replace("\\", "\\\\").replace("'", "\\'")
    		.replace("\r", "\\r").replace("\n", "\\n");
    }
    
    // Runs the target query and opens an else block, closed at the end of createFollowLinkString
    private String addPreQuery(FFRequest Req) throws javax.resource.ResourceException
    {
    	// The target lookup applies the request's main condition on role F; a count of 0 or 1
    	// target objects goes on to the else branch.
    	String query = Util.addTargetToQuery(Req) +
    	Util.addConditionsToQuery(Req.getCondition(),"F", logWriter,"",true) +
    	Util.addCaseSensitiveToQuery(CaseSensitive) +
    	"NewQuery.Run();\r\n" +
    	"var FirstObjects = Session.ObjectStore.CompositeObjectsFromData(NewQuery.QueryResult, true);\r\n" +
    	"if (FirstObjects.Count > 1) {\r\n" +
    	"Context.Result = 'Error: Too Many Target Objects, Only One Allowed';\r\n" +
    	"}\r\n" +
    	"else {\r\n" +
    	"NewQuery = Session.ObjectStore.NewQuery();\r\n" +
    	"QueryDef = NewQuery.QueryDefinition;\r\n";
    	
    	return query;
    }

    /**
     * Combines the main request condition on condRole, the named LinkedObject condition on
     * namedRole and the named Link condition on role L, choosing the final boolean by how many are
     * present.
     */
    private String addConditions(FFRequest Req, String condRole, String namedRole) throws ResourceException
    {
    	FFCond myCond;
    	FFCond myCond2;
    	FFCond myCond3;
    	int conds = 0;

    	myCond = Req.getCondition();
    	myCond2 = Req.getNamedCond("LinkedObject");
    	myCond3 = Req.getNamedCond("Link");

    	if (myCond != null)
    		conds++;
    	if (myCond2 != null)
    		conds++;
    	if (myCond3 != null)
    		conds++;

    	String tempCond = "";

    	// With all three present, only the Link condition is passed true.
    	if (conds == 3)
    	{
    		tempCond += Util.addConditionsToQuery(myCond,condRole, logWriter,"",false);
    		tempCond += Util.addConditionsToQuery(myCond2,namedRole,logWriter, "",false);
    		tempCond += Util.addConditionsToQuery(myCond3,"L",logWriter, "",true);
    	}

    	else if (conds == 2)
    	{
    		// With two present and no main condition, LinkedObject is passed false and Link true;
    		// with the main condition present, the main one is false and the other two true. For
    		// example, main plus Link gives main false, LinkedObject (null) true, Link true.
    		if (myCond == null)
    		{
    			tempCond += Util.addConditionsToQuery(myCond2, namedRole,logWriter, "",false);
    			tempCond += Util.addConditionsToQuery(myCond3, "L",logWriter, "",true);
    		}
    		else
    		{
    			tempCond += Util.addConditionsToQuery(myCond,condRole, logWriter,"",false);
    			tempCond += Util.addConditionsToQuery(myCond2, namedRole,logWriter, "",true);
    			tempCond += Util.addConditionsToQuery(myCond3, "L", logWriter,"",true);
    		}
    	}
    	else
    	{
    		// With one condition or none, all three are passed true, including the null ones.
    		tempCond += Util.addConditionsToQuery(myCond,condRole, logWriter,"",true);
    		tempCond += Util.addConditionsToQuery(myCond2,namedRole,logWriter, "",true);
    		tempCond += Util.addConditionsToQuery(myCond3, "L",logWriter, "",true);
    	}

    	return tempCond;
    }
}
