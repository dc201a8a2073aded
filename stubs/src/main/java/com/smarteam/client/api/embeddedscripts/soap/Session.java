// Part of the SmarTeam stand-in (stubs/): the objects a script reaches from its global Context.
package com.smarteam.client.api.embeddedscripts.soap;

import com.smarteam.client.api.recordlist.MutableRecordList;
import com.smarteam.client.api.recordlist.SmRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The session of a logged-in context: Context.SmSession. */
final class Session {

    final Database db;

    Session(Database db) {
        this.db = db;
    }

    @ComMember
    public Database getDatabase() {
        return db;
    }

    @ComMember
    public MetaInfo getMetaInfo() {
        return new MetaInfo(db);
    }

    @ComMember
    public ObjectStore getObjectStore() {
        return new ObjectStore(db);
    }

    @ComMember
    public Object getService(String name) {
        if (name.equalsIgnoreCase("SmartINetUtils.SmDownloadManager")) {
            return new Vault.DownloadManager();
        }
        throw new IllegalArgumentException("Unknown service " + name);
    }

    /** The global Context of a script: its session, its parameters and its result. */
    static final class ScriptContext {

        private final Session session;
        private final Parameter[] params;
        Object result;

        ScriptContext(Session session, Parameter[] params) {
            this.session = session;
            this.params = params == null ? new Parameter[0] : params;
        }

        @ComMember
        public Session getSmSession() {
            return session;
        }

        @ComMember
        public void setResult(Object result) {
            this.result = result;
        }

        @ComMember
        public Object params(String name) {
            for (int i = 0; i < params.length; i++) {
                if (params[i].name.equalsIgnoreCase(name)) {
                    return params[i].value;
                }
            }
            throw new IllegalArgumentException("No parameter " + name);
        }

        @ComMember
        public Object createObject(String progId) {
            if (progId.equalsIgnoreCase("SmRecList.SmRecordList")) {
                return new MutableRecordList();
            } else if (progId.equalsIgnoreCase("SmRecList.SmRecord")) {
                return new SmRecord();
            } else if (progId.equalsIgnoreCase("SmartLifecycleDemo.SmLifecycleHelper")) {
                return new Vault.LifecycleHelper();
            }
            throw new IllegalArgumentException("Cannot create object " + progId);
        }
    }

    /** The database's classes: Session.MetaInfo. */
    static final class MetaInfo {

        private final Database db;

        MetaInfo(Database db) {
            this.db = db;
        }

        /** The class of that name, or none. */
        @ComMember
        public Database.SmClass smClassByName(String name) {
            return db.byName(name);
        }

        @ComMember
        public int hierarchicalLinkClassByClasses(int parentClassId, int childClassId) {
            db.byId(parentClassId);
            db.byId(childClassId);
            return db.hierarchy().id;
        }
    }

    /** The database's objects: Session.ObjectStore. */
    static final class ObjectStore {

        private final Database db;

        ObjectStore(Database db) {
            this.db = db;
        }

        @ComMember
        public SmQuery newQuery() {
            return new SmQuery(db);
        }

        /** The rows of a query's result. */
        @ComMember
        public SmList compositeObjectsFromData(Object result, boolean flag) {
            return new SmList(new ArrayList<Object>(((SmQuery.Result) result).rows));
        }

        /** The object of each row's first class role. */
        @ComMember
        public SmList objectsFromData(Object result, boolean flag) {
            List<Object> objects = new ArrayList<Object>();
            for (Iterator<SmQuery.Row> i = ((SmQuery.Result) result).rows.iterator(); i.hasNext();) {
                objects.add(i.next().itemByRole(""));
            }
            return new SmList(objects);
        }

        @ComMember
        public SmObject newObject(int classId) {
            Database.SmClass cls = db.byId(classId);
            if (cls.kind != Database.OBJECT_CLASS) {
                throw new IllegalArgumentException("Class " + cls.name + " is a link class");
            }
            return new SmObject(cls, 0);
        }

        /** The stored object with all its attributes. */
        @ComMember
        public SmObject retrieveObject(int classId, int objectId) {
            return db.stored(classId, objectId).clone();
        }
    }
}
