// Stand-in (stubs/) for the SmarTeam client API and server, which no registry serves: each URL
// names a server of its own, held in memory, that logs contexts in to its databases and runs their
// JavaScript with Rhino.
package com.smarteam.client.api.embeddedscripts.soap;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

public class ConnectionModel {

    private static final Map<String, Map<String, Database>> SERVERS = new HashMap<String, Map<String, Database>>();
    private static int contexts;

    private final String url;
    private Session session;

    public ConnectionModel(String url) {
        this.url = url;
    }

    /** Logs in with the connection string's user, password and database; gives the context's number. */
    public String createContext(String connectionString) throws SOAPException {
        if (url == null || url.length() == 0) {
            throw new SOAPException("No SmarTeam server URL given");
        }
        Map<String, String> login = new HashMap<String, String>();
        String[] parts = connectionString.split(";");
        for (int i = 0; i < parts.length; i++) {
            String[] pair = parts[i].split("=", 2);
            login.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        String name = login.get("DatabaseName");
        Database db;
        synchronized (SERVERS) {
            Map<String, Database> databases = SERVERS.get(url);
            if (databases == null) {
                databases = new HashMap<String, Database>();
                SERVERS.put(url, databases);
            }
            db = databases.get(name);
            if (db == null) {
                db = Database.load(name);
                databases.put(name, db);
            }
            if (!db.login(login.get("UserName"), login.get("UserPassword"))) {
                throw new SOAPException("Login to database " + name + " failed for user " + login.get("UserName"));
            }
            session = new Session(db);
            return String.valueOf(++contexts);
        }
    }

    /**
     * Runs the script with a global Context (its session, the parameters by name, and its Result);
     * gives Context.Result: a string, or a record list as a MutableRecordList.
     */
    public Object execute(String language, String code, Parameter[] params) throws SOAPException {
        Session current = session;
        if (current == null) {
            throw new SOAPException("The context is not logged in");
        }
        if (!"javascript".equalsIgnoreCase(language)) {
            throw new SOAPException("Unsupported script language " + language);
        }
        Context cx = ContextFactory.getGlobal().enterContext();
        try {
            cx.setOptimizationLevel(-1);
            ScriptableObject scope = cx.initStandardObjects();
            Session.ScriptContext context = new Session.ScriptContext(current, params);
            ScriptableObject.putProperty(scope, "Context", new ComObject(scope, context));
            synchronized (current.db) {
                cx.evaluateString(scope, code, "script", 1, null);
            }
            return context.result;
        } catch (RuntimeException e) {
            throw new SOAPException(e.getMessage());
        } finally {
            Context.exit();
        }
    }

    /** Ends the context; scripts no longer run on it. */
    public void releaseContext() {
        session = null;
    }
}
