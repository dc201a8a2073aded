// Part of the SmarTeam stand-in (stubs/): a query on the database, as Session.ObjectStore.NewQuery()
// gives it.
package com.smarteam.client.api.embeddedscripts.soap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Its roles name the classes it reads: with one class role a row is an object of that class; with
 * two class roles F and S and a link class role, a row is a link of that class joining an F object
 * to an S object (parent F and child S for a hierarchical link, either way for a one-level link).
 * The Where entries make one condition; Select, OrderBy, CaseSensitive and RecordLimit shape the
 * rows.
 */
final class SmQuery {

    private static final Pattern CONNECTOR = Pattern.compile("\\s*(\\(|\\)|and|or)\\s*", Pattern.CASE_INSENSITIVE);

    private final Database db;
    private final List<Object[]> roles = new ArrayList<Object[]>();   // class, role
    private final List<String[]> selects = new ArrayList<String[]>(); // attribute, role
    private final List<Object> where = new ArrayList<Object>();       // "(", ")", "and", "or" or a term
    private final List<Object[]> orderBy = new ArrayList<Object[]>(); // attribute, descending, role
    private boolean caseSensitive = true;
    private int recordLimit;
    private Result result;

    SmQuery(Database db) {
        this.db = db;
    }

    @ComMember
    public Definition getQueryDefinition() {
        return new Definition();
    }

    @ComMember
    public Result getQueryResult() {
        return result;
    }

    /** NewQuery.QueryDefinition: what the query reads, selects, compares and sorts. */
    final class Definition {

        @ComMember
        public Roles getRoles() {
            return new Roles();
        }

        @ComMember
        public Select getSelect() {
            return new Select();
        }

        @ComMember
        public Where getWhere() {
            return new Where();
        }

        @ComMember
        public OrderBy getOrderBy() {
            return new OrderBy();
        }

        @ComMember
        public void setCaseSensitive(boolean caseSensitive) {
            SmQuery.this.caseSensitive = caseSensitive;
        }

        @ComMember
        public void setRecordLimit(int recordLimit) {
            SmQuery.this.recordLimit = recordLimit;
        }
    }

    final class Roles {
        @ComMember
        public void add(int classId, String role) {
            roles.add(new Object[] {db.byId(classId), role});
        }
    }

    final class Select {
        @ComMember
        public void add(String attribute, String role, boolean flag) {
            selects.add(new String[] {attribute, role});
        }
    }

    final class Where {
        /** The connector's parentheses, and and or, then a comparison where an attribute is given. */
        @ComMember
        public void add(String connector, String attribute, String operator, String value, boolean flag, String role) {
            Matcher m = CONNECTOR.matcher(connector);
            int end = 0;
            while (m.lookingAt()) {
                where.add(m.group(1).toLowerCase());
                end = m.end();
                m.region(end, connector.length());
            }
            if (connector.substring(end).trim().length() > 0) {
                throw new IllegalArgumentException("Invalid connector " + connector);
            }
            if (attribute.length() > 0) {
                where.add(new String[] {role, attribute, operator, value});
            }
        }
    }

    final class OrderBy {
        /** Sorts on the attribute, ascending for direction 1, descending for 2. */
        @ComMember
        public void add(String attribute, int flag, int direction, String role) {
            orderBy.add(new Object[] {attribute, Boolean.valueOf(direction == 2), role});
        }
    }

    /** Runs the query; its rows are then its QueryResult. */
    @ComMember
    public void run() {
        List<Object[]> classRoles = new ArrayList<Object[]>();
        Object[] linkRole = null;
        for (int i = 0; i < roles.size(); i++) {
            Object[] r = roles.get(i);
            if (((Database.SmClass) r[0]).kind == Database.OBJECT_CLASS) {
                classRoles.add(r);
            } else if (linkRole == null) {
                linkRole = r;
            }
        }
        if (classRoles.isEmpty() || (linkRole != null && classRoles.size() < 2)) {
            throw new IllegalArgumentException("The query needs a class role, or two with a link class role");
        }
        List<Row> rows = new ArrayList<Row>();
        String firstRole = (String) classRoles.get(0)[1];
        if (linkRole == null) {
            for (Iterator<SmObject> i = db.objects.values().iterator(); i.hasNext();) {
                SmObject o = i.next();
                if (o.cls == classRoles.get(0)[0]) {
                    rows.add(new Row(firstRole).with(firstRole, o));
                }
            }
        } else {
            // the parent's role is F, the child's the other
            Object[] parent = classRoles.get("F".equals(classRoles.get(1)[1]) ? 1 : 0);
            Object[] child = classRoles.get(parent == classRoles.get(0) ? 1 : 0);
            Database.SmClass linkClass = (Database.SmClass) linkRole[0];
            for (int i = 0; i < db.links.size(); i++) {
                int[] link = db.links.get(i);
                if (link[0] != linkClass.id) {
                    continue;
                }
                SmObject a = db.stored(link[1]), b = db.stored(link[2]);
                if (a.cls == parent[0] && b.cls == child[0]) {
                    rows.add(new Row(firstRole).with((String) parent[1], a).with((String) child[1], b));
                }
                if (linkClass.kind == Database.ONE_LEVEL_LINK && b.cls == parent[0] && a.cls == child[0]) {
                    rows.add(new Row(firstRole).with((String) parent[1], b).with((String) child[1], a));
                }
            }
        }
        int[] position = {0};
        Condition condition = where.isEmpty() ? null : or(position);
        if (position[0] < where.size()) {
            throw new IllegalArgumentException("Invalid query condition at " + where.get(position[0]));
        }
        for (Iterator<Row> i = rows.iterator(); condition != null && i.hasNext();) {
            if (!condition.holds(i.next())) {
                i.remove();
            }
        }
        Collections.sort(rows, new Comparator<Row>() {
            public int compare(Row x, Row y) {
                for (int i = 0; i < orderBy.size(); i++) {
                    Object[] o = orderBy.get(i);
                    String role = (String) o[2], attribute = (String) o[0];
                    int c = compareValues(x.object(role).attribute(attribute), y.object(role).attribute(attribute));
                    if (c != 0) {
                        return ((Boolean) o[1]).booleanValue() ? -c : c;
                    }
                }
                return 0;
            }
        });
        if (recordLimit > 0 && rows.size() > recordLimit) {
            rows = new ArrayList<Row>(rows.subList(0, recordLimit));
        }
        result = new Result(rows);
    }

    private interface Condition {
        boolean holds(Row row);
    }

    private Condition or(int[] position) {
        final Condition left = and(position);
        if (position[0] < where.size() && "or".equals(where.get(position[0]))) {
            position[0]++;
            final Condition right = or(position);
            return new Condition() {
                public boolean holds(Row row) {
                    return left.holds(row) || right.holds(row);
                }
            };
        }
        return left;
    }

    private Condition and(int[] position) {
        final Condition left = term(position);
        if (position[0] < where.size() && "and".equals(where.get(position[0]))) {
            position[0]++;
            final Condition right = and(position);
            return new Condition() {
                public boolean holds(Row row) {
                    return left.holds(row) && right.holds(row);
                }
            };
        }
        return left;
    }

    private Condition term(int[] position) {
        Object token = position[0] < where.size() ? where.get(position[0]++) : "the end";
        if ("(".equals(token)) {
            Condition inner = or(position);
            if (position[0] >= where.size() || !")".equals(where.get(position[0]++))) {
                throw new IllegalArgumentException("Invalid query condition: a parenthesis is not closed");
            }
            return inner;
        }
        if (!(token instanceof String[])) {
            throw new IllegalArgumentException("Invalid query condition at " + token);
        }
        final String[] t = (String[]) token;
        return new Condition() {
            public boolean holds(Row row) {
                return compare(row.object(t[0]).attribute(t[1]), t[2], t[3]);
            }
        };
    }

    private boolean compare(String value, String operator, String other) {
        if (operator.equalsIgnoreCase("LIKE")) {
            StringBuffer regex = new StringBuffer();
            for (int i = 0; i < other.length(); i++) {
                char c = other.charAt(i);
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            int flags = caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
            return Pattern.compile(regex.toString(), flags).matcher(value).matches();
        }
        int c = compareValues(value, other);
        if (operator.equals("=")) {
            return c == 0;
        } else if (operator.equals("<>")) {
            return c != 0;
        } else if (operator.equals(">")) {
            return c > 0;
        } else if (operator.equals("<")) {
            return c < 0;
        } else if (operator.equals(">=")) {
            return c >= 0;
        } else if (operator.equals("<=")) {
            return c <= 0;
        }
        throw new IllegalArgumentException("Unknown operator " + operator);
    }

    /** As numbers where both are, else as text, ignoring case unless the query is case sensitive. */
    private int compareValues(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
        }
    }

    /** A query's rows. */
    static final class Result {

        final List<Row> rows;

        Result(List<Row> rows) {
            this.rows = rows;
        }
    }

    /** A row of the result: an object for each class role. */
    final class Row {

        private final String firstRole;
        private final Map<String, SmObject> objects = new LinkedHashMap<String, SmObject>();

        Row(String firstRole) {
            this.firstRole = firstRole;
        }

        Row with(String role, SmObject object) {
            objects.put(role, object);
            return this;
        }

        SmObject object(String role) {
            SmObject o = objects.get(role.length() == 0 ? firstRole : role);
            if (o == null) {
                throw new IllegalArgumentException("The query has no class role " + role);
            }
            return o;
        }

        /** The object of the role ('' for the first) with the attributes selected for it, or all. */
        @ComMember
        public SmObject itemByRole(String role) {
            SmObject stored = object(role);
            String name = role.length() == 0 ? firstRole : role;
            SmObject view = new SmObject(stored.cls, stored.objectId);
            for (int i = 0; i < selects.size(); i++) {
                String[] s = selects.get(i);
                if (s[1].equals(name)) {
                    String attribute = stored.cls.attribute(s[0]);
                    view.values.put(attribute, stored.attribute(attribute));
                }
            }
            if (view.values.isEmpty()) {
                view.values.putAll(stored.values);
            }
            return view;
        }

        @ComMember
        public Object getData() {
            return itemByRole("").getData();
        }
    }
}
