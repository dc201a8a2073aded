// Part of the SmarTeam stand-in (stubs/): an object of the database as a script holds it, a copy
// with the attributes it was read with, until Update or Insert writes it back.
package com.smarteam.client.api.embeddedscripts.soap;

import com.smarteam.client.api.recordlist.SmRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class SmObject {

    final Database.SmClass cls;
    int objectId;
    final Map<String, String> values = new LinkedHashMap<String, String>();

    SmObject(Database.SmClass cls, int objectId) {
        this.cls = cls;
        this.objectId = objectId;
    }

    private Database db() {
        return cls.db;
    }

    /** The attribute's value, OBJECT_ID included. */
    String attribute(String name) {
        if (name.equalsIgnoreCase("OBJECT_ID")) {
            return String.valueOf(objectId);
        }
        String value = values.get(cls.attribute(name));
        return value == null ? "" : value;
    }

    /** Its attributes, then OBJECT_ID once it is stored. */
    @ComMember
    public SmRecord getData() {
        SmRecord data = new SmRecord();
        for (Iterator<Map.Entry<String, String>> i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> e = i.next();
            data.put(e.getKey(), e.getValue());
        }
        if (objectId > 0) {
            data.put("OBJECT_ID", String.valueOf(objectId));
        }
        return data;
    }

    @ComMember
    public int getClassId() {
        return cls.id;
    }

    @ComMember
    public int getObjectId() {
        return objectId;
    }

    /** An editable copy. */
    @ComMember
    public SmObject clone() {
        SmObject copy = new SmObject(cls, objectId);
        copy.values.putAll(values);
        return copy;
    }

    /** Loads all its attributes from the database. */
    @ComMember
    public void retrieve() {
        values.putAll(db().stored(objectId).values);
    }

    @ComMember
    public String value(String name) {
        return attribute(name);
    }

    @ComMember
    public void setValue(String name, String value) {
        values.put(cls.attribute(name), value);
    }

    @ComMember
    public void update() {
        db().stored(objectId).values.putAll(values);
    }

    /** Deletes it with its links and its file. */
    @ComMember
    public void delete() {
        db().stored(objectId);
        db().objects.remove(Integer.valueOf(objectId));
        db().vault.remove(Integer.valueOf(objectId));
        for (Iterator<int[]> i = db().links.iterator(); i.hasNext();) {
            int[] link = i.next();
            if (link[1] == objectId || link[2] == objectId) {
                i.remove();
            }
        }
    }

    @ComMember
    public void addAllAttributes() {
        for (int i = 0; i < cls.attributes.length; i++) {
            if (!values.containsKey(cls.attributes[i])) {
                values.put(cls.attributes[i], "");
            }
        }
    }

    /** Gives the empty attributes that have a default value in the database that value. */
    @ComMember
    public void setDefaultValues() {
        for (Iterator<Map.Entry<String, String>> i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> e = i.next();
            String value = db().defaultValue(e.getKey());
            if (value != null && (e.getValue() == null || e.getValue().length() == 0)) {
                e.setValue(value);
            }
        }
    }

    /** Stores it as a new object, which gets its OBJECT_ID. */
    @ComMember
    public void insert() {
        if (objectId > 0) {
            throw new IllegalStateException("Object " + objectId + " is already stored");
        }
        addAllAttributes();
        objectId = db().newObjectId();
        db().objects.put(Integer.valueOf(objectId), clone());
    }

    @ComMember
    public Object linkToChild(int linkClassId, Object child, Object attributes) {
        return link(Database.HIERARCHICAL_LINK, linkClassId, objectId, ((SmObject) child).objectId);
    }

    @ComMember
    public Object linkToParent(int linkClassId, Object parent, Object attributes) {
        return link(Database.HIERARCHICAL_LINK, linkClassId, ((SmObject) parent).objectId, objectId);
    }

    @ComMember
    public Object linkOneLevel(int linkClassId, Object other, Object attributes) {
        return link(Database.ONE_LEVEL_LINK, linkClassId, objectId, ((SmObject) other).objectId);
    }

    private Object link(int kind, int linkClassId, int first, int second) {
        Database.SmClass linkClass = linkClass(kind, linkClassId);
        db().stored(first);
        db().stored(second);
        db().links.add(new int[] {linkClass.id, first, second});
        return null;
    }

    @ComMember
    public void unlinkChild(int linkClassId, Object child) {
        unlink(Database.HIERARCHICAL_LINK, linkClassId, objectId, ((SmObject) child).objectId);
    }

    @ComMember
    public void unlinkParent(int linkClassId, Object parent) {
        unlink(Database.HIERARCHICAL_LINK, linkClassId, ((SmObject) parent).objectId, objectId);
    }

    /** Removes the one-level links of the class between the two objects, whichever way they go. */
    @ComMember
    public void unlinkRelation(int linkClassId, Object other) {
        unlink(Database.ONE_LEVEL_LINK, linkClassId, objectId, ((SmObject) other).objectId);
        unlink(Database.ONE_LEVEL_LINK, linkClassId, ((SmObject) other).objectId, objectId);
    }

    private void unlink(int kind, int linkClassId, int first, int second) {
        linkClass(kind, linkClassId);
        for (Iterator<int[]> i = db().links.iterator(); i.hasNext();) {
            int[] link = i.next();
            if (link[0] == linkClassId && link[1] == first && link[2] == second) {
                i.remove();
            }
        }
    }

    private Database.SmClass linkClass(int kind, int linkClassId) {
        Database.SmClass linkClass = db().linkClass(linkClassId);
        if (linkClass.kind != kind) {
            throw new IllegalArgumentException("Link class " + linkClass.name + " is not of this kind of link");
        }
        return linkClass;
    }

    /** Copies its file from the vault into the directory under the name; nothing for an empty name. */
    @ComMember
    public void copyFileFromVault(String fileName, String directory) throws IOException {
        if (fileName.length() == 0) {
            return;
        }
        byte[] content = db().vault.get(Integer.valueOf(objectId));
        if (content == null) {
            throw new IllegalStateException("Object " + objectId + " has no file in the vault");
        }
        FileOutputStream out = new FileOutputStream(new File(directory, fileName));
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }
}
