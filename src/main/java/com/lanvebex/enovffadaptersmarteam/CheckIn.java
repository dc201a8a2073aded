/*
 * Checks a file in to exactly one matched object. The binary data of the request's input group is
 * written to a temporary file and attached to the script call as parameter uploaded_file, and the
 * generated script checks it in through a lifecycle helper. GetFileFromStream runs before
 * createCheckInString and execution, because its path feeds the Parameter. An empty script result
 * becomes a status group with code 0, and any other result is reported as an error. The temporary
 * file and its folder are removed after execution, whether it succeeded or threw.
 */
package com.lanvebex.enovffadaptersmarteam;

import com.lanvebex.enovfederationserver.FFData;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovffadapterbase.jca.actionObject;
import com.smarteam.client.api.embeddedscripts.soap.AttachedFile;
import com.smarteam.client.api.embeddedscripts.soap.ConnectionModel;
import com.smarteam.client.api.embeddedscripts.soap.Parameter;
import com.smarteam.client.api.embeddedscripts.soap.SOAPException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;

public class CheckIn implements actionObject {
  private FFLogWriter logWriter;
  private boolean DEBUG = false;
  private ConnectionModel ctx = null;
  private boolean VERBOSE = false;

  private String CaseSensitive = "false";
  /**
   * A single-element array that each process call refills with the newly written file.
   */
  private Parameter[] params = new Parameter[1];

	public CheckIn()
	{
	}

	public void process(Interaction interaction, FFRequest req, FFGroup out, boolean verbose, boolean debug, FFLogWriter log)
		throws ResourceException {
		
		logWriter = log;
		DEBUG = debug;
		VERBOSE = verbose;
		STConnection con = (STConnection) ((interaction != null) ? interaction.getConnection():null);
		if(con==null) logWriter.println("CheckIn.process -  con is NULL");
		
		ctx = (con != null)? con.getSTContext():null;
				
		if (ctx == null) {
			String errorMessage = "STInteraction CheckIn.process ERROR: invalid connection.";
			Util.throwResourceException(out, errorMessage, logWriter);
			return;
		}

        String theFilePath;
        // This is "" when there is no input group or no binary data, and AttachedFile then
        // receives that empty path.
        theFilePath = GetFileFromStream(req, out);
        params[0] = new Parameter("uploaded_file", new AttachedFile(theFilePath));                    
        String strParams = createCheckInString(req);

		Object result = null;
		try {
			result =
				ctx.execute(
					"javascript",
					strParams, params);
          	// The temporary file and its folder are deleted on both the success and the failure path
          	// once the script has run.
          	File f = new File(theFilePath);
          	if (f.exists() ) 
              f.delete();
          	if (f.getParentFile() != null)
              f.getParentFile().delete();
              
        	if(debug) logWriter.println("CheckIn - ctx.execute returned");

			// Only an exactly empty result counts as success, and the script sets '' only after
			// CheckIn returns.
			String res = result.toString();
			if(!res.equals("")) {
				Util.throwResourceException(out, result.toString(), logWriter);
				return;
			}
			
			out.setType(FFGroup.Type_Status);
			out.setStatusCode (0);

		} catch (Exception e1) {
		    // Cleanup is repeated here because an exception skips the deletion in the try block.
		    File f = new File(theFilePath);
          	if (f.exists() ) 
              f.delete();
          	if (f.getParentFile() != null)
              f.getParentFile().delete();
			String errorMessage = "";
			if(debug) logWriter.println("ERROR: Delete ST");
		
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
	
	/**
	 * Writes the input group's binary data to a new file and returns its path. On an invalid name
	 * or a failed write it reports the error through out and returns "".
	 */
	private String GetFileFromStream(FFRequest req, FFGroup out) throws ResourceException 
	{ 
	  
  	  FFData tempData;
  	  byte[] tempDataBytes;
  	  String tempFileName;
  	  
  	  FFGroup inputGroup = req.getInputGroup();
  	  if(inputGroup == null) return "";
  	  
  	  tempData = inputGroup.getData();
  	  // A DATA-typed group with null data passes this check but still returns "" below, since the
  	  // binary branch needs non-null data.
  	  if(tempData==null && !inputGroup.getType().equalsIgnoreCase("DATA")) return "";
  
  	  // The group's name becomes the file name, so it may contain path parts and is checked
  	  // against the folder below.
  	  tempFileName = inputGroup.getName();
  
  	  tempDataBytes = null;
  
  	  if (tempData != null && tempData.isBinary()) 
      {
        tempDataBytes = tempData.getData(); 			
      	
        // Create temporary file, which is deleted after the bits are uploaded to Smarteam
      	String userHomeDirectoryPath = System.getProperty("user.home");
  	    // Each upload is staged in a folder of its own under the user's home directory, named by
  	    // the input group's name, so uploads with equal names do not overwrite each other.
  	    String directoryPath = userHomeDirectoryPath + "/STAdapterTemp/" + UUID.randomUUID() + "/";
     	File attachedFilesDirectory = new File(directoryPath);
     	if(!attachedFilesDirectory.exists())
     	{
     	    // If creation fails, the write below fails and reports a streaming error.
     	    attachedFilesDirectory.mkdirs();
     	}
     	
        String theFilePath = directoryPath + tempFileName;
        
        if (!isInsideDirectory(attachedFilesDirectory, theFilePath)) {
        	// The folder was just created and is still empty, so delete removes it.
        	attachedFilesDirectory.delete();
        	Util.throwResourceException(out, "STCheckIn.GetFileFromStream: Invalid file name", logWriter);
        	return "";
        }
        
        FileOutputStream fileOut = null;
        try {
	        fileOut = new FileOutputStream(theFilePath);
	        fileOut.write(tempDataBytes);
	        fileOut.close();
	        // The stream is closed before the path is returned, so the full data is on disk when
	        // the script reads it.
	        return theFilePath;
        }
    	catch (Exception e)
  		{
        	// The stream is closed and the partial file and its folder are removed.
        	try { if (fileOut != null) fileOut.close(); } catch (IOException e1) { }
        	new File(theFilePath).delete();
        	attachedFilesDirectory.delete();
        	Util.throwResourceException(out, "STCheckIn.GetFileFromStream: Error streaming file", logWriter);
        	return "";
  		}
      
      } else 
      {
        return "";
      }
      

     } 

	// Checks that the given path resolves to a location inside the given directory
	private static boolean isInsideDirectory(File directory, String path) {
		try {
			String basePath = directory.getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// A separator is appended so that a sibling folder whose name begins the same does not
			// match. For example, with base /h/STAdapterTemp/abc, the name "../x" resolves to
			// /h/STAdapterTemp/x and is rejected.
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}
	
	/**
	 * Builds a script that needs exactly one match. It rejects an object whose State is 1 or above
	 * 2, so States 0 and 2 pass, and then checks in the uploaded file, leaving '' as the result.
	 */
	private String createCheckInString(FFRequest req)
	  throws ResourceException {
	 
	  String params = "";
	  
	  if(DEBUG)
	      logWriter.println("STCheckIn.createDownloadString called");
	      
	  CaseSensitive = req.getInputParamValue("CaseSensitive", "false");
	  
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
              "  if (State == 1 || State > 2)\r\n" +
              "    Context.Result = 'Error: Object in improper state'\r\n" +
              "  else {\r\n" +
              "    var LCHelper = Context.CreateObject('SmartLifecycleDemo.SmLifecycleHelper');\r\n" +
              "    LCHelper.Init(Context.SmSession);\r\n" +
              "    LCHelper.CheckIn(theObject.ClassId, theObject.ObjectId, Context.Params('uploaded_file'), '');\r\n" +
              "    Context.Result = '';\r\n" +
              "  }\r\n" +
              "}\r\n";
      if(DEBUG) {
        logWriter.println(params);
      }
	  return params;
	}

}
