package com.lanvebex.enovffadaptersmarteam;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFCond;
import com.lanvebex.enovfederationserver.FFData;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFObject;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFValue;
import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.smarteam.client.api.URL;
import com.smarteam.client.api.recordlist.IColumn;
import com.smarteam.client.api.recordlist.IColumns;
import com.smarteam.client.api.recordlist.IRecord;
import com.smarteam.client.api.recordlist.IRecordList;
import com.smarteam.client.api.recordlist.MutableRecordList;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.resource.ResourceException;

/**
 * This class contains utility methods specific for use by the S/T adapter.
 */

public class Util {

/**
 * These are the operator spellings written into QueryDef.Where; changeOperation maps the request
 * codes onto them.
 */
private static String SmarTeamEqual = "=";
private static String SmarTeamNotEqual = "<>";
private static String SmarTeamGreaterThan = ">";
private static String SmarTeamLessThan = "<";
private static String SmarTeamGreaterThanOrEqual = ">=";
private static String SmarTeamLessThanOrEqual = "<=";
private static String SmarTeamLike = "LIKE";
private static String SmarTeamMultipleChars = "%";
private static String SmarTeamSingleChar = "_";
private static String FFMultipleChars = "*";
private static String FFSingleChar = "?";
private static String SmarTeamObjectIdString = "OBJECT_ID";

/**
 * Constructor.
 *
 */
public Util( ) {
}

/**
 * Takes the Federation Server operation string and returns the SmarTeam equivalent
 *
 * @param instr the string that should be changed
 * 
 * @return String outstr the SmarTeam equivalent for the FFOp
 * 
 */
public static String changeOperation( String instr)
{
    // Codes are matched case-sensitively, and a null code throws NullPointerException. Any other
    // code, lowercase ones included, goes into the script unchanged.
    if ( instr.equals("EQ") ) { return (SmarTeamEqual); }
    else if (instr.equals("LK") ) { return (SmarTeamLike); }
    else if (instr.equals("NE") ) { return (SmarTeamNotEqual); }
    else if (instr.equals("GT") ) { return (SmarTeamGreaterThan); }
    else if (instr.equals("LT") ) { return (SmarTeamLessThan); }
    else if (instr.equals("GE") ) { return (SmarTeamGreaterThanOrEqual); }
    else if (instr.equals("LE") ) { return (SmarTeamLessThanOrEqual); }
    else { return (instr); }
}

public static String convertSearchCharacters(String inValue) {
    String outValue = "";

    // Wildcards are converted for every operator, not only LK. "ab*c?" becomes "ab%c_" even under
    // EQ. A null value throws NullPointerException.
    outValue = inValue.replace( '*', '%');
    outValue = outValue.replace( '?', '_');

    return outValue;
}

/**
 * Escapes a value for use inside a single-quoted JavaScript string literal.
 */
private static String jsString(String s) {
    // null is returned as is, and concatenation then writes the text null into the script.
    if (s == null) {
        return s;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '\r': sb.append("\\r"); break;
        case '\n': sb.append("\\n"); break;
        default:
            if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
    }
    return sb.toString();
}

/**
 * Marks the FFGroup as an error status carrying the given message,
 * and writes the message to the log.
 *
 * @param returnValues the FFGroup to have error message set on it
 * @param errorMessage the message to be set as status message and logged
 * 
 */
public static void throwResourceException( FFGroup returnValues, String errorMessage, FFLogWriter logger) throws javax.resource.ResourceException 
{
    // Nothing is thrown despite the name. The group becomes a status with code 1, and callers must
    // return on their own.
    returnValues.setType(FFGroup.Type_Status);
    returnValues.setStatusCode(1);
    returnValues.setStatusMsg( errorMessage );
    logger.println( errorMessage );
}

/**
 * Converts every record of the record list into an FFObject with one FFAtt per column
 * and adds these objects to the FFGroup. On failure the FFGroup is marked with an error status instead.
 *
 * @param request  the FFRequest passed into the execute method of the EIS Interaction class
 * @param returnValues the FFGroup that receives the resulting objects
 * @param iRecordListRef the RecordList to be processed
 * @param colCount the number of columns to process
 * @param className the captionized className specified by the ObjectName value in the 
 * FFRequest
 * @param logger logWriter class designated for logger file output
 * 
 */
public static void processResults ( FFRequest request, FFGroup returnValues, Object iRecordListRef, int colCount, String className, FFLogWriter logger) throws javax.resource.ResourceException
{
    try {
      // The script result must be a MutableRecordList. Any other type fails the cast and ends in
      // the error status below.
      IRecordList iList = ((MutableRecordList) iRecordListRef).getRecordList();
      IColumns iColumns = iList.getColumns();
      FFObject bObject;
      FFAtt bAtt;
      String fName;
      String iValue;
      Iterator iRecordIterator = iList.getIterator(false);

      // colCount 0 means every column. Otherwise only the first colCount columns are read, in
      // column order, which assumes the requested outputs lead the list.
      if (colCount == 0) { colCount = iColumns.size(); }
 
      while (iRecordIterator.hasNext()) {
	  IRecord iRecord = (IRecord) iRecordIterator.next();
	  bObject = new FFObject( className );
	  bObject.setApp( request.getApp() );

	  for ( int i = 0; i < colCount; i++) {
	      IColumn iCol = (IColumn) iColumns.get(i);
	      fName = iCol.getName(); 
	      iValue = "";
	      // URL columns are recognised by their class name. A null URL or null value leaves the
	      // attribute as an empty string.
	      if ( (iCol.getType().toString()).equals("class com.smarteam.client.api.URL") ) {
		  URL iURL = (URL) iRecord.getValue(i);
		  if (iURL != null) { iValue = iURL.toString(); }
	      }
	      else if (iRecord.getValue(i) != null) { iValue = iRecord.getValue(i).toString(); }

	      // Role prefixes are dropped, so "F.Name" becomes "Name". Any other name keeps its full
	      // text.
	      if ( fName.startsWith("F.") || (fName.startsWith("S.")) ) { fName = fName.substring(2); }

	      bAtt = new FFAtt( fName, iValue);
	      
	      bObject.addAtt(bAtt);
	  }

	  returnValues.addObject(bObject);
      }
      returnValues.setStatusCode("0");
    } catch (Exception e) {
	logger.println ( e );
	// Objects already added are cleared, so a failed conversion never returns partial results next
	// to the error.
	returnValues.getObjects().clear();
	throwResourceException( returnValues, "STUtil.processResults: Error converting results", logger);
    }

}

/**
 * Returns the script code that copies the query results of the given role
 * into a result record list.
 * 
 *
 * @param role the role passed in by the user in the FFRequest object
 * 
 * @param roleCount the number of roles being asked for
 *
 * @return script code to be executed
 * 
 */
public static String addReturnDataToQuery(String role, int roleCount) 
{
    String fString = "";
    // The generated code expects Session and NewQuery to be defined and the query to have run.
    fString = "var ResultRecordList = Context.CreateObject('SmRecList.SmRecordList');\r\n" +
	"var Objects = Session.ObjectStore.CompositeObjectsFromData(NewQuery.QueryResult, true);\r\n" +
	"var i;\r\n" +
	"for (i=0;i<Objects.Count;++i) {\r\n" +
	"    var OneObject = Objects.Item(i).ItemByRole('"+ jsString(role) + "');\r\n" +
	"    n = ResultRecordList.AddRecord();\r\n" +
	"    ResultRecordList.CopySmRecord(OneObject.data, n);\r\n" +
	"    }\r\n" +
	"Context.Result = ResultRecordList;";    
 return fString;
}



/**
 * Takes a vector of attributes derived from the FFRequest and appends the code
 * necessary for adding the user-specified attributes to the QueryDef.select
 * 
 *
 * @param atts Vector of FFAtt objects listing the attributes specified in the FFRequest 
 * 
 * @param role the role passed in by the user in the FFRequest object
 *
 * @param className the class passed in by the user in the FFRequest object. This might be null.
 * 
 * @param logger the log writer that was configured for this instance of the adapter
 *
 * @return fString the string configuration of the javaScript lines as they are to appear in the 
 * executing program
 * 
 */
public static String addOutputsToQuery(Vector atts, String role, String className, FFLogWriter logger) throws javax.resource.ResourceException 
{
 String fString = "";
 int len = atts.size();
 for (int i=0; i<len; i++) {
     String attName = ((FFAtt) atts.elementAt(i)).getName();
     // Each requested attribute is selected under the given role. Update passes 'F', the alias
     // addTargetToQuery gives the target class.
     fString = fString + "QueryDef.Select.Add('"+ jsString(attName) + "', '" + jsString(role) + "', false);\r\n";
 }
 
 if (len == 0) {
     // With no requested outputs, every attribute of the class is selected. className is inserted
     // as script code, not quoted, so it must name a script variable such as newClass.
     fString = "var classAtts = " + className + ".Attributes;\r\n" +
	       "var classTemp;\r\n" +
	       "for (j = 0; j <classAtts.Count; j++) {\r\n" +
	       "   classTemp = classAtts.Item(j);\r\n" +
	       "   QueryDef.Select.Add(classTemp.Name, '" + jsString(role) + "', false);\r\n" +
	       "}\r\n";
 }
 
 return fString;
}

/**
 * recursive method that returns the query javaScript code based on what
 * attributes, operators and conditions we're handed
 * 
 *
 * @param cond FFCond object representing the query conditions
 * 
 * @param role the string passed in by the user in the FFRequest object
 *
 * @param logger the log writer that was configured for this instance of the adapter
 *
 * @return fString the string configuration of the javaScript lines as they are to appear in the 
 * executing program
 * 
 */
public static String addConditionsToQuery(FFCond cond, String role, FFLogWriter logger, String beginParens, boolean lastRound) 
        throws javax.resource.ResourceException
{
 Vector atts, conds;
 String fString;
 String queryTemp, condLogicFlag;
 
 int len, condCount;
 fString = "";
 
 if( cond != null ) {
    atts = cond.getAtts();
    len = atts.size();
    // Type "ANY", in any case, joins the attributes with or. Every other type joins them with and.
    condLogicFlag = "and"; 

    if( ( cond.getType() ).equalsIgnoreCase( "ANY" ) ) {
       condLogicFlag = "or";
    }
 
    for (int i=0; i<len; i++) {
        FFAtt att = (FFAtt) atts.elementAt(i);
        String attName = att.getName();
        FFValue attVal = att.getValue();
	String aValue = convertSearchCharacters( attVal.getValue() );
	String aOp = changeOperation( attVal.getOper() );

	// The first attribute opens a parenthesis, prefixed by beginParens, and later ones carry the
	// connector. Two attributes under ANY give "(" A, "or" B, then ")".
	if ( i == 0 )
	   queryTemp = "QueryDef.Where.Add('" + jsString(beginParens) + "(', '" + jsString(attName) + "', '" + jsString(aOp) + "', '" +
                  jsString(aValue) + "', false, '" + jsString(role) + "');\r\n"; 
	else
	    queryTemp = "QueryDef.Where.Add('" + condLogicFlag + "', '" + jsString(attName) + "', '" + jsString(aOp) + "', '" +
                  jsString(aValue) + "', false, '" + jsString(role) + "');\r\n";

	 fString = fString + queryTemp;
    } //end-for(atts)

    conds = cond.getConds();
    condCount = conds.size();


    for (int j=0; j< condCount; j++) {
	FFCond subcond = (FFCond) conds.elementAt(j);

        String placeHolder = fString;
	// Each subcondition is preceded by an empty Where entry that holds only the connector.
	if ( j == 0 ) { placeHolder = placeHolder + "QueryDef.Where.Add( '" + condLogicFlag + "', '', '', '', false, '" + jsString(role) + "');\r\n"; }
	else { placeHolder = placeHolder + "QueryDef.Where.Add( '" + condLogicFlag + "', '', '', '', false, '" + jsString(role) + "');\r\n";  }
	// The recursion always passes an empty beginParens and the same lastRound, so nested groups
	// close the same way as this one.
	placeHolder = placeHolder + addConditionsToQuery(subcond, role, logger, "", lastRound);
	fString = placeHolder;
    } //end-for(conds)

    // close the parenthesis opened by the first attribute
    if( len > 0 ) {
       // The closing entry exists only when this level opened a parenthesis. With lastRound false
       // it is ")and", which joins the group to whatever follows.
       if ( lastRound == true ) // the last round closes without a trailing 'and'
	  fString = fString + "QueryDef.Where.Add( ')', '', '', '', false, '" + jsString(role) + "');\r\n";
       else 
	  fString = fString + "QueryDef.Where.Add( ')and', '', '', '', false, '" + jsString(role) + "');\r\n";
    }

  }

 return fString;
}

/**
 * basically returns the JavaScript necessary for identifying the target
 * as per the FFRequest object.
 * 
 *
 * @param request  the FFRequest passed into the execute method of the EIS Interaction class
 * 
 * @return fString the String which contains the set of JavaScript instructions necessary for the execution
 */

public static String addTargetToQuery( FFRequest request ) throws ResourceException
{
 String fString, target;
 
 target = request.getTarget();

 fString = "var newClass = Session.MetaInfo.SmClassByName('" + jsString(target) + "');\r\n" +
           "QueryDef.Roles.Add(newClass.ClassId, 'F');\r\n";

 return fString;
}


public static String addCaseSensitiveToQuery( String caseSensitive ) {
    // Only "false" or "f", in any case, turns case sensitivity off. Any other value adds nothing
    // and leaves the query's default.
    if (caseSensitive.equalsIgnoreCase("false") || caseSensitive.equalsIgnoreCase("f")) {
	return "QueryDef.CaseSensitive = false;\r\n";
    }
 
 return "";
}


/**
 * Returns the request's MaxObjects parameter, 0 when it is not given.
 *
 * @param request the FFRequest passed into the execute method of the EIS Interaction class
 */
public static int getMaxObjects( FFRequest request ) throws ResourceException
{
    String maxObjects = request.getInputParamValue("MaxObjects", "0");
    try {
	// A missing parameter gives 0. Negative numbers parse, but addMaxObjectsToQuery writes a limit
	// only above 0.
	return Integer.parseInt( maxObjects );
    } catch (NumberFormatException e) {
	throw new ResourceException("MaxObjects is not a number: " + maxObjects);
    }
}

public static String addMaxObjectsToQuery( int maxObjects ) {
    if (maxObjects > 0) {
	return "QueryDef.RecordLimit = " + maxObjects +  ";\r\n";
    }
 
 return "";
}

/**
 * adds appropriate instruction for sorting to the query code
 *
 * @param sortAttr the attribute or FFAtt which the user has asked to be sorted
 * 
 * @param direction a string telling which direction the sort should be done 
 * either "asc" for ascending or "desc" for descending--ascending is default
 * 
 * @return fString the String which contains the attribute-related JavaScript instructions
 * necessary for the execution
 */
public static String addSortToQuery( String sortAttr, String direction, String role ) 
{
 String fString;
 
 // An empty sortAttr adds no ordering, and a null one throws NullPointerException. "desc" in any
 // case gives direction 2, anything else 1.
 if ( !sortAttr.equals("") ) {
     if ( direction.equalsIgnoreCase("desc") ) {
		 fString = "QueryDef.OrderBy.Add('" + jsString(sortAttr) + "',1, 2,'" + jsString(role) + "');\r\n";
     }
     else { fString = "QueryDef.OrderBy.Add('" + jsString(sortAttr) + "',1, 1,'" + jsString(role) + "');\r\n"; }
 }

 else { fString = ""; } 

 return fString;
}



/**
 * Takes the URL as the first argument and streams that file to the FFGroup.
 * On failure the FFGroup is marked with an error status instead.
 *
 * @param urlpath the string containing the URL for the file to be opened & streamed
 * @param returnValues the FFGroup that receives the file data or the error status
 * @param logger the logger used for this instance of the adapter
 * 
 */
public static void putFileInOutgroup( String urlpath, FFGroup returnValues, FFLogWriter logger) 
                             throws javax.resource.ResourceException 
						 {
    InputStream is = null;
    try {java.net.URL  streamURL = new java.net.URL( urlpath );
         is = streamURL.openStream();
	 byte[] buffer = new byte[1024];
         int temp, fileSize;
         temp = is.read( buffer, 0, 1024);
	 fileSize = temp;
	 // first pass only counts the bytes of the file
	 while (temp != -1) {
	    temp = is.read( buffer, 0, 1024);
	    fileSize+= temp;
	 }
	 // Every read was added, including the final -1 at end of stream, and this +1 cancels it. A
	 // 1500-byte file reads 1024, 476, -1: 1499, then 1500. An empty file gives -1, then 0.
	 fileSize+=1;
	 is.close();
	 is = streamURL.openStream();
	 // A second stream fills an array of exactly the counted size. Each read takes at most 1024
	 // bytes, or whatever room is left.
	 byte[] binData = new byte[fileSize];
	 temp = is.read( binData, 0, Math.min(1024, fileSize));
         int offset = temp;
         while (temp != -1) {
	    if ((fileSize - offset) > 1023) {
		//a special read=read(buffer, offset, length) method that has offset values
		temp = is.read( binData, offset, 1024);
	    }
	    else if ((fileSize-offset) < 1) {
		    // Once the array is full, no further read is made, which ends the loop.
		    temp = -1;
		}
	    else {temp = is.read( binData, offset, (fileSize-offset));}
	    offset += temp;
	 }

	 FFData file = new FFData( binData );
 
         returnValues.setType(FFGroup.Type_Data);
	 returnValues.setStatusCode(0);
	 returnValues.setData(file);
       }
    catch (Exception e) { 
	// Any failure, including a failed open or read, marks the group as an error status instead of
	// raising.
	throwResourceException( returnValues, "STUtil.putFileInOutgroup: Error streaming file", logger);
    } // end-catch
    finally {
	// Errors on close are ignored, so they cannot replace the result already set.
	try { if (is != null) is.close(); } catch (java.io.IOException e) { }
    }

						 }

} // end-class
