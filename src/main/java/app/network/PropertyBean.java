/*
 * Reflective property access for subclasses: a key such as "used" becomes getUsed or setUsed on
 * the runtime class. getProperty returns Boolean results as 1L or 0L. setProperty prefers a setter
 * whose parameter class equals the value's class, then one taking Object. Failing both, it
 * converts a Number to a primitive parameter or passes the value to a one-argument constructor of
 * the parameter type. Lookup and invocation failures surface as IndexOutOfBoundsException, and
 * conversion failures as ClassCastException.
 */
package app.network;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PropertyBean {

    // Reads a property through its getter; booleans are returned as 1/0 longs.
    public Object getProperty(String key) {
        Method getter = null;

        try {
            // The first character is uppercased and the rest kept, so "statusCode" gives
            // getStatusCode. An empty key makes substring(0, 1) throw
            // StringIndexOutOfBoundsException, which is not caught here.
            StringBuilder methodName = new StringBuilder("get");
            methodName.append(key.substring(0, 1).toUpperCase());
            methodName.append(key.substring(1));
            // With no parameter types, getMethod matches only a public zero-argument method,
            // inherited ones included.
            getter = getClass().getMethod(methodName.toString());
        } catch (NoSuchMethodException e) {
        } catch (SecurityException e) {
        }

        // A missing getter and a blocked lookup both end here as IndexOutOfBoundsException with no
        // message.
        if (getter == null) {
            throw new IndexOutOfBoundsException();
        }

        try {
            Object result = getter.invoke(this);
            // A getter returning true yields Long 1 and one returning false yields Long 0;
            // primitive booleans arrive boxed, so they are covered too. Every other result, null
            // included, is returned unchanged.
            return (result instanceof Boolean ? ((Boolean) result).booleanValue() ? (long) 1 : (long) 0 : result);
        } catch (IllegalAccessException e) {
            throw new IndexOutOfBoundsException();
        } catch (IllegalArgumentException e) {
            throw new IndexOutOfBoundsException();
        } catch (InvocationTargetException e) {
            throw new IndexOutOfBoundsException();
        }
    }

    // Writes a property through its setter, converting numbers or wrapping the value
    // in a single-argument constructor when no setter takes the value's type.
    public void setProperty(String key, Object value) {
        // Same naming rule as getProperty: "total" gives setTotal.
        StringBuilder methodName = new StringBuilder("set");
        methodName.append(key.substring(0, 1).toUpperCase());
        methodName.append(key.substring(1));

        Method setter = null;
        Method coercedSetter = null;

        // Every public method with that name is examined, and a null value throws
        // NullPointerException at getClass. An exact class match always becomes setter. An Object
        // parameter is taken only while no setter is chosen yet. Any other overload is kept as
        // coercedSetter, and the last one seen wins. Primitive parameters never match exactly,
        // because Integer.class differs from int.class.
        for (Method m : getClass().getMethods()) {
            if (m.getName().equals(methodName.toString())) {
                Class[] paramType = m.getParameterTypes();

                if (value.getClass().equals(paramType[0])) {
                    setter = m;
                } else if (setter == null && paramType[0].equals(Object.class)) {
                    setter = m;
                } else {
                    coercedSetter = m;
                }
            }
        }

        if (setter == null) {
            // With neither an exact nor an Object setter, only a single-parameter overload can be
            // used; otherwise IndexOutOfBoundsException is thrown.
            if (coercedSetter == null || coercedSetter.getParameterTypes().length != 1) {
                // java.lang.IndexOutOfBoundsException
                throw new IndexOutOfBoundsException();
            }

            setter = coercedSetter;
            Class<?> paramType = coercedSetter.getParameterTypes()[0];

            // Primitive parameters are converted from a Number below; other types go to the
            // constructor branch.
            if (paramType.equals(Double.TYPE) || paramType.equals(Integer.TYPE) || paramType.equals(Long.TYPE) || paramType.equals(Float.TYPE) || paramType.equals(Boolean.TYPE)) {

                // For example, a Double 3.7 sent to a setter taking int becomes 3 through
                // intValue, while a String sent to it throws ClassCastException.
                if (!(value instanceof Number)) {
                    // java.lang.ClassCastException
                    throw new ClassCastException();
                }

                if (paramType.equals(Double.TYPE)) {
                    value = ((Number) value).doubleValue();
                } else if (paramType.equals(Integer.TYPE)) {
                    value = ((Number) value).intValue();
                } else if (paramType.equals(Long.TYPE)) {
                    value = ((Number) value).longValue();
                } else if (paramType.equals(Float.TYPE)) {
                    value = ((Number) value).floatValue();
                } else if (paramType.equals(Boolean.TYPE)) {
                    // Any number whose intValue is non-zero becomes true. So 0.5 becomes false,
                    // because intValue truncates it to 0.
                    value = Boolean.valueOf(((Number) value).intValue() != 0);
                } else {
                    value = paramType.cast(value);
                }
            } else {
                Constructor constructor = null;
                Constructor secondaryConstructor = null;

                // A public one-argument constructor whose parameter class equals the value's class
                // is used at once. Otherwise the last other one-argument constructor seen is kept
                // as a fallback. Which one that is depends on getConstructors order, which Java
                // leaves unspecified.
                for (Constructor c : paramType.getConstructors()) {
                    Class[] types = c.getParameterTypes();
                    if (types.length != 1) {
                        continue;
                    } else if (!types[0].equals(value.getClass())) {
                        secondaryConstructor = c;
                    } else {
                        constructor = c;
                        break;
                    }
                }

                if (constructor == null) {
                    constructor = secondaryConstructor;
                    Class cls = constructor.getParameterTypes()[0];

                    // The fallback path accepts only Number values, converted to the constructor's
                    // primitive parameter type.
                    if (!(value instanceof Number)) {
                        // java.lang.ClassCastException
                        throw new ClassCastException();
                    }

                    if (cls.equals(Double.TYPE)) {
                        value = ((Number) value).doubleValue();
                    } else if (cls.equals(Integer.TYPE)) {
                        value = ((Number) value).intValue();
                    } else if (cls.equals(Long.TYPE)) {
                        value = ((Number) value).longValue();
                    } else if (cls.equals(Float.TYPE)) {
                        value = ((Number) value).floatValue();
                    } else if (cls.equals(Boolean.TYPE)) {
                        value = (((Number) value).intValue() != 0);
                    } else {
                        value = paramType.cast(value);
                    }
                }

                try {
                    // Wraps the value in a new instance of the setter's parameter type. Any
                    // reflective failure, including an exception thrown by the constructor,
                    // becomes ClassCastException.
                    value = constructor.newInstance(value);
                } catch (InstantiationException e) {
                    // java.lang.ClassCastException
                    throw new ClassCastException();
                } catch (IllegalAccessException e) {
                    // java.lang.ClassCastException
                    throw new ClassCastException();
                } catch (IllegalArgumentException e) {
                    // java.lang.ClassCastException
                    throw new ClassCastException();
                } catch (InvocationTargetException e) {
                    // java.lang.ClassCastException
                    throw new ClassCastException();
                }
            }
        }

        try {
            // Failures here, including exceptions thrown by the setter itself, surface as
            // IndexOutOfBoundsException, the same type used for a missing setter.
            setter.invoke(this, value);
        } catch (IllegalAccessException e) {
            throw new IndexOutOfBoundsException();
        } catch (IllegalArgumentException e) {
            throw new IndexOutOfBoundsException();
        } catch (InvocationTargetException e) {
            throw new IndexOutOfBoundsException();
        }
    }
}
