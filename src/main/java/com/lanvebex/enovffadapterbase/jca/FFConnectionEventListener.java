/*
 * Holds the listeners a container registers for one managed connection and sends each event to
 * them. Adding and removing lock this object, and sendEvent copies the list under the same lock,
 * then calls the listeners outside it. A listener can therefore add or remove listeners during
 * delivery without a ConcurrentModificationException, and such changes take effect only for later
 * events. A listener added twice is called twice.
 */
package com.lanvebex.enovffadapterbase.jca;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

/**
 * Keeps the container's listeners of a managed connection and sends them its events.
 */
public class FFConnectionEventListener {

    private ManagedConnection mc;
    private List listeners = new ArrayList();

    public FFConnectionEventListener(ManagedConnection mc) {
        this.mc = mc;
    }

    public synchronized void addConnectorListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeConnectorListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    /** Sends each listener an event of the given type carrying the connection handle. */
    public void sendEvent(int type, Exception ex, Object handle) {
        // The constructor that takes an exception is used only when one is given.
        ConnectionEvent event = ex == null ? new ConnectionEvent(mc, type) : new ConnectionEvent(mc, type, ex);
        event.setConnectionHandle(handle);
        List copy;
        synchronized (this) {
            copy = new ArrayList(listeners);
        }
        for (Iterator i = copy.iterator(); i.hasNext();) {
            ConnectionEventListener l = (ConnectionEventListener) i.next();
            // A type outside these five cases still builds the event but calls no listener.
            switch (type) {
            case ConnectionEvent.CONNECTION_CLOSED: l.connectionClosed(event); break;
            case ConnectionEvent.CONNECTION_ERROR_OCCURRED: l.connectionErrorOccurred(event); break;
            case ConnectionEvent.LOCAL_TRANSACTION_STARTED: l.localTransactionStarted(event); break;
            case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED: l.localTransactionCommitted(event); break;
            case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK: l.localTransactionRolledback(event); break;
            }
        }
    }
}
