// Part of the SmarTeam stand-in (stubs/): a SmarTeam database held in memory, loaded by name from
// smarteam/NAME.properties (users, classes with attributes and default values, link classes).
package com.smarteam.client.api.embeddedscripts.soap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class Database {

    static final int OBJECT_CLASS = 0, ONE_LEVEL_LINK = 1, HIERARCHICAL_LINK = 2;

    private final String name;
    private final Properties props;
    final List<SmClass> classes = new ArrayList<SmClass>();
    final Map<Integer, SmObject> objects = new LinkedHashMap<Integer, SmObject>();
    final List<int[]> links = new ArrayList<int[]>(); // link class id, first (parent), second (child)
    final Map<Integer, byte[]> vault = new HashMap<Integer, byte[]>();
    private int nextObjectId = 1;

    private Database(String name, Properties props) {
        this.name = name;
        this.props = props;
        String[] names = list("classes");
        for (int i = 0; i < names.length; i++) {
            classes.add(new SmClass(this, classes.size() + 1, names[i], OBJECT_CLASS, list("attributes." + names[i])));
        }
        names = list("links");
        for (int i = 0; i < names.length; i++) {
            SmClass link = new SmClass(this, classes.size() + 1, names[i], ONE_LEVEL_LINK, new String[0]);
            String[] ends = list("link." + names[i]);
            link.ends = new int[] {byName(ends[0]).id, byName(ends[1]).id};
            classes.add(link);
        }
        names = list("hierarchy");
        for (int i = 0; i < names.length; i++) {
            classes.add(new SmClass(this, classes.size() + 1, names[i], HIERARCHICAL_LINK, new String[0]));
        }
    }

    static Database load(String name) throws SOAPException {
        InputStream in = name == null ? null : Database.class.getResourceAsStream("/smarteam/" + name + ".properties");
        if (in == null) {
            throw new SOAPException("Unknown database " + name);
        }
        Properties props = new Properties();
        try {
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new SOAPException("Cannot read database " + name + ": " + e.getMessage());
        }
        return new Database(name, props);
    }

    private String[] list(String key) {
        String value = props.getProperty(key, "").trim();
        return value.length() == 0 ? new String[0] : value.split("\\s*,\\s*");
    }

    boolean login(String user, String password) {
        String expected = user == null ? null : props.getProperty("user." + user);
        return expected != null && expected.equals(password);
    }

    String defaultValue(String attribute) {
        return props.getProperty("default." + attribute);
    }

    @ComMember
    public String getName() {
        return name;
    }

    SmClass byName(String className) {
        for (int i = 0; i < classes.size(); i++) {
            if (classes.get(i).name.equalsIgnoreCase(className)) {
                return classes.get(i);
            }
        }
        return null;
    }

    SmClass byId(int id) {
        if (id < 1 || id > classes.size()) {
            throw new IllegalArgumentException("Unknown class id " + id);
        }
        return classes.get(id - 1);
    }

    SmClass linkClass(int id) {
        SmClass c = byId(id);
        if (c.kind == OBJECT_CLASS) {
            throw new IllegalArgumentException("Class " + c.name + " is not a link class");
        }
        return c;
    }

    SmClass hierarchy() {
        for (int i = 0; i < classes.size(); i++) {
            if (classes.get(i).kind == HIERARCHICAL_LINK) {
                return classes.get(i);
            }
        }
        throw new IllegalArgumentException("Database " + name + " has no hierarchical link class");
    }

    SmObject stored(int objectId) {
        SmObject o = objects.get(Integer.valueOf(objectId));
        if (o == null) {
            throw new IllegalArgumentException("Object " + objectId + " does not exist");
        }
        return o;
    }

    /** The stored object, which must be of the class. */
    SmObject stored(int classId, int objectId) {
        SmObject o = stored(objectId);
        if (o.cls.id != classId) {
            throw new IllegalArgumentException("Object " + objectId + " is not of class " + byId(classId).name);
        }
        return o;
    }

    int newObjectId() {
        return nextObjectId++;
    }

    /** A class of the database: an object class with its attributes, or a link class. */
    static final class SmClass {

        final Database db;
        final int id;
        final String name;
        final int kind;
        final String[] attributes;
        int[] ends; // the two classes a one-level link class joins

        SmClass(Database db, int id, String name, int kind, String[] attributes) {
            this.db = db;
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.attributes = attributes;
        }

        /** The attribute's name as the class spells it. */
        String attribute(String attName) {
            for (int i = 0; i < attributes.length; i++) {
                if (attributes[i].equalsIgnoreCase(attName)) {
                    return attributes[i];
                }
            }
            throw new IllegalArgumentException("Attribute " + attName + " is not an attribute of class " + name);
        }

        @ComMember
        public int getClassId() {
            return id;
        }

        @ComMember
        public SmList getAttributes() {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < attributes.length; i++) {
                list.add(new Attribute(attributes[i]));
            }
            return new SmList(list);
        }

        @ComMember
        public GeneralLinks getGeneralLinks() {
            return new GeneralLinks(this);
        }

        @ComMember
        public int getDefaultHierachicalClassId() {
            return db.hierarchy().id;
        }
    }

    static final class Attribute {

        private final String name;

        Attribute(String name) {
            this.name = name;
        }

        @ComMember
        public String getName() {
            return name;
        }
    }

    /** The one-level link classes of a class. */
    static final class GeneralLinks {

        private final SmClass owner;

        GeneralLinks(SmClass owner) {
            this.owner = owner;
        }

        /** The one-level link classes between this class and the other. */
        @ComMember
        public SmList getLinkClasses(int otherClassId) {
            List<Object> found = new ArrayList<Object>();
            for (int i = 0; i < owner.db.classes.size(); i++) {
                SmClass c = owner.db.classes.get(i);
                if (c.kind == ONE_LEVEL_LINK && ((c.ends[0] == owner.id && c.ends[1] == otherClassId)
                    || (c.ends[1] == owner.id && c.ends[0] == otherClassId))) {
                    found.add(c);
                }
            }
            return new SmList(found);
        }
    }
}
