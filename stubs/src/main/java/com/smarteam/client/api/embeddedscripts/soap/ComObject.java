// Part of the SmarTeam stand-in (stubs/): shows a server object to the scripts that Rhino runs.
package com.smarteam.client.api.embeddedscripts.soap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Ref;
import org.mozilla.javascript.RefCallable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A server object as a script sees it: its {@link ComMember} methods, named without regard to
 * case, as the server's objects are over COM. A method call may be assigned to, as in
 * obj.Value('A') = v, which calls setValue('A', v).
 */
final class ComObject extends ScriptableObject {

    private final Object target;

    ComObject(Scriptable scope, Object target) {
        this.target = target;
        setParentScope(scope);
    }

    static Object unwrap(Object value) {
        if (value instanceof ComObject) {
            return ((ComObject) value).target;
        }
        return value instanceof CharSequence ? value.toString() : value;
    }

    public String getClassName() {
        return target.getClass().getSimpleName();
    }

    public Object get(String name, Scriptable start) {
        Method getter = find("get" + name, 0);
        if (getter != null) {
            return call(getter, new Object[0]);
        }
        return find(name, -1) == null ? NOT_FOUND : new Member(name);
    }

    public boolean has(String name, Scriptable start) {
        return find("get" + name, 0) != null || find(name, -1) != null;
    }

    public void put(String name, Scriptable start, Object value) {
        call(required("set" + name, 1), new Object[] {value});
    }

    public Object getDefaultValue(Class hint) {
        return String.valueOf(target);
    }

    private Method find(String name, int arity) {
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.isAnnotationPresent(ComMember.class) && m.getName().equalsIgnoreCase(name)
                && (arity < 0 || m.getParameterTypes().length == arity)) {
                return m;
            }
        }
        return null;
    }

    private Method required(String name, int arity) {
        Method m = find(name, arity);
        if (m == null) {
            throw Context.reportRuntimeError(getClassName() + " has no member " + name + " taking " + arity + " arguments");
        }
        return m;
    }

    private Object call(Method m, Object[] args) {
        Class[] types = m.getParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class) {
                values[i] = Integer.valueOf((int) Context.toNumber(args[i]));
            } else if (types[i] == boolean.class) {
                values[i] = Boolean.valueOf(Context.toBoolean(args[i]));
            } else if (types[i] == String.class) {
                values[i] = Context.toString(args[i]);
            } else {
                values[i] = unwrap(args[i]);
            }
        }
        Object result;
        try {
            m.setAccessible(true);
            result = m.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw Context.reportRuntimeError(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }
        if (result == null || result instanceof String || result instanceof Number || result instanceof Boolean) {
            return result;
        }
        return new ComObject(getParentScope(), result);
    }

    /** A method of the object, callable and assignable. */
    private final class Member extends BaseFunction implements RefCallable {

        private final String name;

        Member(String name) {
            this.name = name;
            ScriptRuntime.setFunctionProtoAndParent(this, ComObject.this.getParentScope());
        }

        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            return ComObject.this.call(required(name, args.length), args);
        }

        public Ref refCall(Context cx, Scriptable thisObj, final Object[] args) {
            return new Ref() {
                public Object get(Context cx) {
                    return ComObject.this.call(required(name, args.length), args);
                }

                public Object set(Context cx, Object value) {
                    Object[] all = new Object[args.length + 1];
                    System.arraycopy(args, 0, all, 0, args.length);
                    all[args.length] = value;
                    ComObject.this.call(required("set" + name, all.length), all);
                    return value;
                }
            };
        }
    }
}
