package com.lanvebex.enovffadaptersmarteam;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * The adapter's own connection manager, used when no container gives one: it keeps a pool of idle
 * managed connections, hands out a matching one or creates a new one, takes closed connections back
 * and destroys those that report an error.
 */
public class STConnectionManager implements ConnectionManager, ConnectionEventListener
{
    /**
     * Holds closed managed connections that can be reused. All access synchronizes on this set,
     * and membership relies on the managed connection's equals and hashCode.
     */
    private final Set idle = new HashSet();

    public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info)
	throws ResourceException
    {
	ManagedConnection mc;
	synchronized (idle) {
	    for (Iterator i = idle.iterator(); i.hasNext();) {
		// Every idle entry must be an STManagedConnection. Destroyed entries are pruned before
		// matching so they are never handed out again.
		if (((STManagedConnection) i.next()).isDestroyed())
		    i.remove();
	    }
	    mc = mcf.matchManagedConnections(idle, null, info);
	    if (mc != null)
		idle.remove(mc);
	}
	if (mc == null) {
	    // Called outside the lock, so two callers that find no match each create a connection.
	    mc = mcf.createManagedConnection(null, info);
	    if (mc == null)
		throw new ResourceException("Cannot connect to SmarTeam.");
	    // The listener is added only when a connection is created; reused connections keep it from
	    // then on.
	    mc.addConnectionEventListener(this);
	}
	return mc.getConnection(null, info);
    }

    public void connectionClosed(ConnectionEvent event)
    {
	ManagedConnection mc = (ManagedConnection) event.getSource();
	try {
	    mc.cleanup();
	    synchronized (idle) {
		idle.add(mc);
	    }
	} catch (ResourceException e) {
	    connectionErrorOccurred(event);
	}
    }

    public void connectionErrorOccurred(ConnectionEvent event)
    {
	ManagedConnection mc = (ManagedConnection) event.getSource();
	synchronized (idle) {
	    idle.remove(mc);
	}
	try {
	    mc.destroy();
	} catch (ResourceException e) {
	    // the connection is dropped all the same
	}
    }

    public void localTransactionStarted(ConnectionEvent event) {}

    public void localTransactionCommitted(ConnectionEvent event) {}

    public void localTransactionRolledback(ConnectionEvent event) {}
}
