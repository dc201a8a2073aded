/*
 * Runs federation requests by loading the action class the request names and letting it fill an
 * output group. Both execute overloads take the FFRequest from an FFInteractionSpec, build the
 * class name from the adapter package plus the request's action, create the class reflectively and
 * call its process method with this interaction, the request, the target group and the
 * connection's debug settings. The first overload returns a new record; the second fills the
 * caller's record.
 */
package com.lanvebex.enovffadaptersmarteam;

import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovffadapterbase.jca.FFInteractionSpec;
import com.lanvebex.enovffadapterbase.jca.actionObject;
import com.lanvebex.enovffadapterbase.jca.cciRecordImpl;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

public class STInteraction implements Interaction
{
  private static final String ID = "$Id: STInteraction.java,v 1.8 2002/11/13 14:08:30 devuser Exp $";

  private Connection connection = null;

  private boolean DEBUG = false;
  private boolean VERBOSE = false;

  private static String LOGFILE = new String("C:\\temp\\ffConnection.log");
  private FFLogWriter logWriter = new FFLogWriter("");

  /**
   * The connection must be an STConnection, or the casts below fail. Its log writer and
   * DEBUG/VERBOSE flags are copied once here, so later changes on the connection are not seen.
   */
  public STInteraction (Connection connection)
  {
    this.connection = connection;

    // get logWriter used by STConnection
    this.logWriter = ((STConnection) connection).getLogWriter();

    DEBUG = ((STConnection) connection).getDEBUG();
    VERBOSE = ((STConnection) connection).getVERBOSE();
  }

  public void close() throws ResourceException
  {
    // Only the reference is cleared and the connection itself stays open; getConnection returns
    // null afterwards.
    connection = null;
  }

  public Connection getConnection()
  {
    return connection;
  }

  /**
   * The input record is not read, because all input comes from the request on the spec. A null
   * spec or one of another type yields "Invalid interaction spec" without logging, while a spec
   * lacking a request is logged before it is thrown.
   */
  public Record execute(InteractionSpec ispec, Record inputRec)
    throws ResourceException
  {
    cciRecordImpl outputRec;
    if (ispec != null && ispec instanceof FFInteractionSpec) {
      FFRequest request = ((FFInteractionSpec) ispec).getRequest();
      if (request != null) {
	outputRec = new cciRecordImpl("My Custom cciRecord");
	if (DEBUG) logWriter.println("STInteraction.execute created output cciRecord");

	FFGroup outputGroup = outputRec.getGroup();
	// The output group is named after the request's output name before the action runs.
	outputGroup.setName(request.getOutputName());

	//Get the class implementing the action
	String actionName = request.getAction();
	// For example, an action of "Foo" loads com.lanvebex.enovffadaptersmarteam.Foo. The class
	// needs a public no-argument constructor and must be an actionObject. Any failure, the cast
	// included, becomes the "not found" exception with the cause linked.
	String actionClassName = new String("com.lanvebex.enovffadaptersmarteam.")+actionName;
	actionObject theActionObject;
	try
	{
	  theActionObject = (actionObject) Class.forName(actionClassName).newInstance();
	} catch (Exception e)
	{
	  ResourceException action_notFound = new ResourceException("Requested action "+actionClassName+" not found.");
	  action_notFound.setLinkedException(e);
logWriter.println(e);
logWriter.println(action_notFound);
	  throw action_notFound;
	}

	// perform action
	if (DEBUG) logWriter.println(request.toXML());
	theActionObject.process(this,request, outputGroup, VERBOSE, DEBUG, logWriter);
	if (DEBUG) logWriter.println(outputGroup.toXML());

      } else {
	ResourceException e = new ResourceException("Missing request on InteractionSpec!");
logWriter.println(e);
	throw e;
      }
    } else {
      throw new ResourceException("Invalid interaction spec");
    }

    return outputRec;

  }

  /**
   * Same lookup and dispatch as the other execute, but the action fills the group of the caller's
   * outputRec, which must be a cciRecordImpl. A record of another type raises ClassCastException
   * outside the wrapped block. Returns true whenever no exception is thrown.
   */
  public boolean execute(InteractionSpec ispec, Record inputRec, Record outputRec)
    throws ResourceException
  {
    if (ispec != null && ispec instanceof FFInteractionSpec) {
      FFRequest request = ((FFInteractionSpec) ispec).getRequest();
      if (request != null) {
	//Get the class implementing the action
	String actionName = request.getAction();
	String actionClassName = new String("com.lanvebex.enovffadaptersmarteam.")+actionName;

	actionObject theActionObject;
	try
	{
	  theActionObject = (actionObject) Class.forName(actionClassName).newInstance();
	} catch (Exception e)
	{
	  ResourceException action_notFound = new ResourceException("Requested action "+actionClassName+" not found.");
	  action_notFound.setLinkedException(e);
logWriter.println(e);
logWriter.println(action_notFound);
	  throw action_notFound;
	}


	// perform action
	theActionObject.process(this,request, ((cciRecordImpl)outputRec).getGroup(), VERBOSE, DEBUG, logWriter);

      } else {
	ResourceException e = new ResourceException("Missing request on InteractionSpec!");
logWriter.println(e);
	throw e;
      }
    } else {
      throw new ResourceException("Invalid interaction spec");
    }

    return true;

  }

  public ResourceWarning getWarnings() throws ResourceException {
    // No warnings are recorded, so there are none to report.
    return null;
  }

  public void clearWarnings() throws ResourceException {
  //noop
  }

  private static String ident() {
    return ID;
  }

  public static void main (String args[]) {
    System.out.println(ident());
  }

} // end of class:STInteraction
