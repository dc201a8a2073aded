/*
 * Fetches the vault file of exactly one matching object and hands its download URL on with
 * outputGroup. createDownloadString builds a script that queries the target with the request's
 * condition and requires exactly one match. For that match it copies the FILE_NAME file from the
 * vault into a new download location and returns that location's URL plus the encoded file name.
 * process runs the script, checks that the result looks like a file URL and passes it to
 * Util.putFileInOutgroup. If anything in that path throws, the managed connection is destroyed.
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

public class Download implements actionObject {
   private boolean DEBUG = false;
   private ConnectionModel ctx = null;
   private FFLogWriter logWriter;
   private boolean VERBOSE = false;
   private String CaseSensitive = "false";

	public Download() {
	}
	
	public void process(Interaction interaction, FFRequest request, FFGroup outputGroup, boolean verbose, boolean debug, FFLogWriter logWriter) throws ResourceException {

		this.logWriter = logWriter;
		DEBUG = debug;
		VERBOSE = verbose;
		STConnection con = null;

		if (interaction != null) {
			con = (STConnection) interaction.getConnection();
		}
		
		if (con == null) {
		   logWriter.println("Download.process -  con is NULL");
		}
	
		if (con != null) {
			   ctx = con.getSTContext();	
		} else {
			   ctx = null;
		}
	
		if (ctx == null) {
			//here - throw exception
			String message = new String("STInteraction Download.process ERROR: invalid connection.");
			Util.throwResourceException(outputGroup, message, logWriter);
			return;
		}
		
		String downloadStmt = createDownloadString(request);
		Object object = null;

		try {
			object = ctx.execute("javascript", downloadStmt, null);
			if (DEBUG) {
				logWriter.println("Download - ctx.execute returned");
			}
			String result = object.toString();
			
			// A usable result starts with http and does not end with a slash. The script's error
			// strings, such as 'Error: No Object Found', fail the first test, and a URL ending in
			// / names no file.
			if (!result.startsWith("http") || result.endsWith("/")) {
				if (DEBUG) {
					logWriter.println("Download - Invalid return string");
				}
				if (DEBUG) {
					logWriter.println(object.toString());
				}
				// Only marks outputGroup as an error; nothing is thrown, so the connection is kept.
				Util.throwResourceException(outputGroup, "Error occurred during download.  Make sure object has a valid file", logWriter);
			}
			else {
				if (DEBUG) {
					logWriter.println(new StringBuffer("Result is : ").append(result).toString());
				}
				Util.putFileInOutgroup(object.toString(), outputGroup, logWriter);
			}
		} catch (Exception e) {
			if (DEBUG)
			{
				logWriter.println("ERROR: Delete ST");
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
		

       return;

	}
	/**
	 * This method creates the javascript string for the download operation.
	 */
	private String createDownloadString(FFRequest request) throws ResourceException
	{
		if (DEBUG) {
		   logWriter.println("STDownload.createDownloadString called");
		}
	    
		CaseSensitive = request.getInputParamValue("CaseSensitive", "false");
				
		// No MaxObjects limit is applied here; instead the script rejects zero or several matches
		// by setting Context.Result to an error string and skipping the download block. Inside
		// that block the object is re-read with RetrieveObject by OBJECT_ID, and its file is
		// copied into the directory of a location from CreateLocation(0). The result is that
		// location's URL joined with the URL-encoded file name.
		StringBuffer script = (new StringBuffer())
				.append("var Session = Context.SmSession;\r\n")
				.append("var NewQuery = Session.ObjectStore.NewQuery();\r\n")
				.append("var QueryDef = NewQuery.QueryDefinition;\r\n")
				.append(Util.addTargetToQuery(request))
				.append(Util.addConditionsToQuery(request.getCondition(), "F", logWriter, "",true))
				.append(Util.addCaseSensitiveToQuery(CaseSensitive))
				.append("NewQuery.Run();\r\n")
				.append("var FirstObjects = Session.ObjectStore.CompositeObjectsFromData(NewQuery.QueryResult, true);\r\n")
				.append("if (FirstObjects.Count != 1) {\r\n")
				.append("  if (FirstObjects.Count > 1) \r\n")
				.append("    Context.Result = 'Error: Too Many Target Objects, Only One Allowed';\r\n")
				.append("  else \r\n")
				.append("    Context.Result = 'Error: No Object Found';\r\n")
				.append("}\r\n") 
				.append("else {\r\n")
				.append("var SmDownloadManager = Context.SmSession.GetService('SmartINetUtils.SmDownloadManager');\r\n")
				.append("var SmDownloadInfo = SmDownloadManager.CreateLocation(0);\r\n")
				.append("var Directory = SmDownloadInfo.FullPath;\r\n")
				.append("FirstObjectR = FirstObjects.Item(0);\r\n")
				.append("var FirstObject = Session.ObjectStore.RetrieveObject(newClass.ClassId, FirstObjectR.Data.ValueAsInteger('OBJECT_ID'));\r\n")
				.append("FileName = FirstObject.Data.ValueAsString('FILE_NAME');\r\n")
				.append("FirstObject.CopyFileFromVault(FileName, Directory);\r\n")
				.append("var EncodedFileName = SmDownloadManager.EncodeURL(FileName);\r\n")
				.append("Context.Result = SmDownloadInfo.URL + EncodedFileName;\r\n")
				.append("}\r\n");

		
		String downloadStmt = script.toString();
		
		
		if (DEBUG)
		{
			logWriter.println(downloadStmt);
		}
		
		return downloadStmt;
	}

}
