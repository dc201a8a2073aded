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

	// Update -- process update requests.
	public class Update implements actionObject {

		private FFLogWriter logWriter;
		private boolean DEBUG = false;
		private ConnectionModel ctx = null;			// SmarTeam context.
		private boolean VERBOSE = false;
		private int numSubscribeAttrs;
		private String CaseSensitive = "false";
		private int MaxObjects = 0;

		public Update() {
		} // ctor

		public void process( Interaction ix, FFRequest FFRequest, FFGroup resultGroup, boolean verbose, boolean debug, FFLogWriter logWriter)
				throws ResourceException {
			this.logWriter = logWriter;
			DEBUG = debug;
			VERBOSE = verbose;
			STConnection con = null;

			// get connection, do null and type checks
			con = (STConnection) ((ix != null) ? ix.getConnection() : null);
			if (con == null && DEBUG) {
				logWriter.println("STUpdate.process -  con is NULL");
			}

			// get context and do NULL checks.
			ctx = (con != null) ? con.getSTContext() : null;
			// Without a SmarTeam context nothing can run; the error is reported through
			// resultGroup, and return only matters if that helper does not throw.
			if (ctx == null) {
				String s = new String("STInteraction Update.process ERROR: invalid connection.");
				Util.throwResourceException(resultGroup, s, logWriter);
				return;
			}

			// get count for subscribe spec
			Vector outputs = FFRequest.getOutputAtts();
			// Stored in a field because createUpdateString reads it to decide how records are
			// copied into the result.
			numSubscribeAttrs = outputs.size();
			String updateStr = createUpdateString(FFRequest);

			Object o = null; // object returned from update

			try {
				// run the update script
				o = ctx.execute("javascript",updateStr, null);
			}catch(Exception e){
				if (DEBUG) {
					logWriter.println("ERROR: Query ST");
				} // debug
				try {
					// A failed script destroys the physical connection so that a possibly broken
					// SmarTeam session is not reused; errors during destroy are only logged.
					STManagedConnection mc = (STManagedConnection) con.getManagedConnection();
					mc.destroy();
				} catch (Exception e2) {
					if (DEBUG) {
						logWriter.println("Error releasing connection");
					}
				} // release handler
				// get the message out of the ST formatted stuff...
				Util.throwResourceException(resultGroup, e.getMessage(),
						logWriter);
				return;
			} // except handler

			// what is this object?
			if (DEBUG) logWriter.println(o.getClass());

			// error case -- a string is returned as the error message.
			if (o.getClass().toString().equals("class java.lang.String")){
				Util.throwResourceException(resultGroup, o.toString(), logWriter);
			}else{
				// a resultset was returned
				Util.processResults(FFRequest, resultGroup, o,
						numSubscribeAttrs, FFRequest.getTarget(),
						logWriter);
			}

		} // process

		// Creates the JavaScript string

		private String createUpdateString(FFRequest request) throws ResourceException {
			if (DEBUG) {
				logWriter.println("STUpdate.createUpdateString called");
			}
			// Both parameters are read from the request on each call.
			CaseSensitive = request.getInputParamValue("CaseSensitive", "false");
			MaxObjects = Util.getMaxObjects(request);
			String outputStr;

			String preStr = "var Session = Context.SmSession;\r\n" +
					"var NewQuery = Session.ObjectStore.NewQuery();\r\n" +
					"var QueryDef = NewQuery.QueryDefinition;\r\n";


			outputStr = preStr + Util.addTargetToQuery(request);
			outputStr = outputStr + Util.addOutputsToQuery(request.getOutputAtts(), "F", "newClass", logWriter);
			outputStr = outputStr + Util.addConditionsToQuery(request.getCondition(), "F", logWriter, "", true);

			// Add CaseSensitive to query string
			outputStr = outputStr + Util.addCaseSensitiveToQuery(CaseSensitive);

			// Add MaxObjects to query string
			outputStr = outputStr + Util.addMaxObjectsToQuery(MaxObjects);

			// End query creation
			outputStr += "NewQuery.Run();\r\n";

			// Create ResultRecordList for purposes of returning data
			outputStr += "var ResultRecordList = Context.CreateObject('SmRecList.SmRecordList');\r\n";

			// The second argument is passed as true, and both reads of the query results use it.
			outputStr += "var Objects = Session.ObjectStore.CompositeObjectsFromData(NewQuery.QueryResult, true);\r\n";

			// check to see if no objects were found
			outputStr += "if (Objects.Count == 0) \r\n";
			outputStr += "    Context.Result = 'No object found to update.';\r\n";
			outputStr += "else {\r\n";

			// Perform the update on the objects
			outputStr += "var i, k;\r\n";

			// arrays of attribute names and values to set
			outputStr += addInputsToUpdate(request);

			outputStr += "for (i=0;i<Objects.Count;++i) {\r\n";

			// This gets the object
			outputStr += "    var OneObject = Objects.Item(i).ItemByRole('');\r\n";

			// Objects from the query result are cloned and retrieved before editing, so Value and
			// Update act on a fully loaded copy.
			outputStr += "    var EditableObject = OneObject.Clone();\r\n";
			outputStr += "    EditableObject.Retrieve();\r\n";

			// set each name to its value
			outputStr += "    for (k=0;k<names.length;k++) {\r\n";
			outputStr += "        EditableObject.Value(names[k]) = values[k];\r\n";
			outputStr += "    }\r\n";

			outputStr += "    EditableObject.Update();\r\n";
			outputStr += "}\r\n";

			// rerun the query to read back the updated objects
			outputStr += "NewQuery.Run();\r\n";

			// The query is run again so that the result shows the values after the update, not the
			// ones before it.
			outputStr += "Objects = Session.ObjectStore.CompositeObjectsFromData(NewQuery.QueryResult, true);\r\n";

			// Add results to Result Record List to return results

			outputStr += "for (i=0;i<Objects.Count;++i) {\r\n";

			// get the object out of the "resultset"
			outputStr += "    var OneObject = Objects.Item(i).ItemByRole('');\r\n";

			// With no requested outputs, the query result may lack attributes, so each object is
			// cloned and retrieved to copy all of its data.
			if (numSubscribeAttrs == 0) {
				// no outputs requested: clone and retrieve to get all attributes
				outputStr += "    var oneObjectClone = OneObject.Clone();\r\n";
				outputStr += "    oneObjectClone.Retrieve();\r\n";
				outputStr += "    n = ResultRecordList.AddRecord();\r\n";
				outputStr += "    ResultRecordList.CopySmRecord(oneObjectClone.data, n);\r\n";
			} else {
				outputStr += "    n = ResultRecordList.AddRecord();\r\n";
				outputStr += "    ResultRecordList.CopySmRecord(OneObject.data, n);\r\n";
			} // set results
			outputStr += "}\r\n";

			outputStr += "Context.Result = ResultRecordList;\r\n";
			// This brace closes the else branch opened after the Objects.Count check, so both
			// loops run only when something matched.
			outputStr += "}"; // closes the else block

			if (DEBUG) {
				logWriter.println(outputStr);
			}
			return outputStr;
		} // createUpdateString

		private String addInputsToUpdate(FFRequest request) throws ResourceException {

			// Check input size
			Vector inputAtts = request.getInputAtts();
			int size = inputAtts.size();
			// O.K. if zero, the arrays are empty and no value is set
			if (size == 0) {
				return "var values = new Array(0);\r\nvar names = new Array(0);\r\n";
			}

			// Initialize the Arrays
			String outputStr = "var values = new Array(" + size + ");\r\n" +
			                   "var names = new Array(" + size + ");\r\n";

			// foreach attr

			for (int i = 0; i < size; i++) {
				FFAtt FFAtt = (FFAtt) inputAtts.get(i);
				String name = FFAtt.getName();
				// getValue() must not return null here; a null inner value would come out as the
				// literal text null inside the quotes.
				String value = FFAtt.getValue().getValue();
				// array of pairs (name, value) for update of the object.
				outputStr = outputStr +
						"values["  + i + "] = '" + escapeJs(value) + "';\r\n" +
				        "names["  + i + "] = '" + escapeJs(name) + "';\r\n";
			}

			return outputStr;
		} // addInputsToUpdate

		// escapes a value for use inside a single-quoted JavaScript string literal
		private static String escapeJs(String s) {
			if (s == null) {
				return null;
			}
			// Backslashes are escaped first, so the backslashes added for quotes and line breaks
			// are not doubled again.
			return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
		} // escapeJs
} // Update
