/*
 * Converts objects to org.json values by reflection. getJSONValue dispatches on the runtime type:
 * JSONObjects, Numbers, Booleans and Strings pass through, arrays and Iterables become JSONArrays
 * element by element, and instances of ExposeAsObject-annotated or anonymous classes go to
 * toJSONObject. toJSONObject walks the class hierarchy through
 * extractJSONValuesForClassFromObject. That method reads ExposeValue fields and calls ExposeValue
 * methods, then stores each non-null result under its dotted key via putJSONValue, which converts
 * it again with getJSONValue, so nesting recurses. Failures surface as JSONConversionException.
 */
package com.ralnevan.global.android.models;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class JSONBuilder {

    /**
     * Both exceptions are inner, non-static classes, so constructing one needs an enclosing
     * JSONBuilder instance.
     */
    public class JSONConversionException extends Exception {
        private static final long serialVersionUID = 1L;

        public JSONConversionException(String sReason) {
            super(sReason);
        }

        public JSONConversionException(String sReason, Exception cause) {
            super(sReason, cause);
        }
    }

    /**
     * Thrown only by toJSONObject, which catches it and rethrows it wrapped in a
     * JSONConversionException. Its message calls obj.toString(), so obj must not be null.
     */
    public class AnnotationExpectedException extends Exception {
        private static final long serialVersionUID = 1L;
        private Class<?> expectedAnnotation;
        private Object obj;

        public AnnotationExpectedException(Class<?> expectedAnnotation,
                Object obj) {
            super("Expected object (" + obj.toString() + ") to have "
                    + expectedAnnotation.toString() + " annotation.");
            this.expectedAnnotation = expectedAnnotation;
            this.obj = obj;
        }

        Class<?> getExpectedAnnotation() {
            return expectedAnnotation;
        }

        Object getObject() {
            return obj;
        }
    }

    /**
     * Branch order decides the result: an annotated or anonymous class that also implements
     * Iterable becomes an object, not an array. value must not be null, since getClass runs before
     * any branch.
     */
    public Object getJSONValue(Object value) throws JSONConversionException {
        Object subValue = null;
        Class<?> cls = value.getClass();
        if (value instanceof JSONObject) {
            // JSON objects are passed through unchanged
            subValue = value;
        } else if (cls.isAnnotationPresent(ExposeAsObject.class)
                || cls.isAnonymousClass()) {
            subValue = toJSONObject(value);
        } else if (value instanceof Iterable<?>) {
            // an Iterable that contains itself recurses without end

            subValue = toJSONArray((Iterable<?>) value);

        } else if (cls.isArray()) {

            // we actually have to do this manually because of unboxing
            if (cls.getComponentType() == int.class) {
                // int, boolean and long arrays use the dedicated overloads, which put each
                // primitive directly.
                int[] tmp = (int[]) value;
                subValue = toJSONArray(tmp);
            } else if (cls.getComponentType() == boolean.class) {
                boolean[] tmp = (boolean[]) value;
                subValue = toJSONArray(tmp);
            } else if (cls.getComponentType() == long.class) {
                long[] tmp = (long[]) value;
                subValue = toJSONArray(tmp);
            } else if (cls.getComponentType().isPrimitive()) {
                // Other primitive arrays are boxed one element at a time by Array.get and
                // re-dispatched; a double[] {1.5} yields a Double that the Number branch passes
                // through.
                JSONArray tmp = new JSONArray();
                for (int i = 0; i < Array.getLength(value); i++) {
                    tmp.put(getJSONValue(Array.get(value, i)));
                }
                subValue = tmp;
            } else {
                // Any reference-type array, including nested ones such as int[][], is an Object[],
                // and each element is converted recursively.
                Object[] tmp = (Object[]) value;
                subValue = toJSONArray(tmp);
            }
        } else if (value instanceof Number || value instanceof Boolean
                || value instanceof String) {
            subValue = value;
        } else {
            throw new JSONConversionException(
                    "Type cannot be converted to JSON object");
        }

        return subValue;
    }

    private void putJSONValue(JSONObject jsonObj,
            String keyPath,
            Object obj)
            throws JSONConversionException {
        try {
            // keyPath is split on dots, and every segment but the last names a nested object,
            // created when absent: "user.name" writes jsonObj.user.name, and a later "user.id"
            // reuses that user object. An intermediate key holding a non-object makes
            // optJSONObject return null, so that key is replaced by an empty object.
            StringTokenizer token = new StringTokenizer(keyPath, ".");
            String keyName = token.nextToken();
            while (token.hasMoreTokens()) {
                JSONObject jsonChildObj = jsonObj.optJSONObject(keyName);
                if (jsonChildObj == null) {
                    jsonChildObj = new JSONObject();
                    jsonObj.put(keyName, jsonChildObj);
                }
                jsonObj = jsonChildObj;
                keyName = token.nextToken();
            }

            jsonObj.put(keyName, getJSONValue(obj));
        } catch (JSONException e) {
            throw new JSONConversionException("error during addJsonValue", e);
        }

    }

    // extract the json values without creating a new object
    // this handles the hierarchy requirements
    void extractJSONValuesForClassFromObject(
            JSONObject jsonObj,
            Class<?> cls,
            Object obj)
            throws JSONConversionException,
            IllegalArgumentException,
            InvocationTargetException {
        // Only annotated or anonymous classes contribute, and the walk up the hierarchy stops at
        // the first class that is neither. The superclass and interfaces are visited first, so a
        // key written again by the subclass overwrites the inherited value.
        if (cls.isAnnotationPresent(ExposeAsObject.class) || cls.isAnonymousClass()) {

            Class<?> superClass = cls.getSuperclass();
            if (superClass != null) {
                extractJSONValuesForClassFromObject(jsonObj, superClass, obj);
            }

            Class<?>[] interfaces = cls.getInterfaces();
            for (Class<?> c : interfaces) {
                extractJSONValuesForClassFromObject(jsonObj, c, obj);
            }

            // Only fields declared by this class are seen here; inherited ones were handled in the
            // superclass pass. Each field is read even without the annotation.
            for (Field field : cls.getDeclaredFields()) {
                ExposeValue keyAnnotation = field
                        .getAnnotation(ExposeValue.class);
                Object o = null;
                try {
                    // An anonymous class is never public, so its fields are opened to be read. A
                    // field this class cannot access leaves o null, so that field is skipped.
                    if (cls.isAnonymousClass()) {
                        field.setAccessible(true);
                    }
                    o = field.get(obj);
                } catch (IllegalAccessException e) {
                }
                // Unannotated fields and fields whose value is null add no key.
                if (keyAnnotation != null && o != null) {
                    putJSONValue(jsonObj, keyAnnotation.name(), o);
                }
            }

            for (Method method : cls.getDeclaredMethods()) {
                ExposeValue keyAnnotation = method
                        .getAnnotation(ExposeValue.class);
                Object o = null;
                try {
                    if (keyAnnotation != null) {
                        if (cls.isAnonymousClass()) {
                            method.setAccessible(true);
                        }
                        // Called with no arguments. A method taking parameters makes invoke throw
                        // IllegalArgumentException, and an exception inside the method arrives as
                        // InvocationTargetException; both propagate to toJSONObject.
                        o = method.invoke(obj);
                    }
                } catch (IllegalAccessException e) {
                }
                // A null result, including from a void method, adds no key.
                if (keyAnnotation != null && o != null) {
                    putJSONValue(jsonObj, keyAnnotation.name(), o);
                }
            }
        }
    }

    /**
     * The root object must itself be annotated or anonymous. Every failure in the walk, including
     * a null obj, is caught and rethrown as one JSONConversionException carrying the original as
     * its cause.
     */
    public JSONObject toJSONObject(Object obj) throws JSONConversionException {
        try {
            Class<?> cls = obj.getClass();

            if (!cls.isAnnotationPresent(ExposeAsObject.class)
                    && !cls.isAnonymousClass()) {
                throw new AnnotationExpectedException(
                        ExposeAsObject.class,
                        obj);
            }

            JSONObject jsonObj = new JSONObject();
            extractJSONValuesForClassFromObject(jsonObj, cls, obj);

            return jsonObj;
        } catch (Exception e) {
            throw new JSONConversionException("Error while toJsonObject", e);
        }
    }

    /**
     * Elements keep their iteration order, and each is converted by getJSONValue, so they must not
     * be null.
     */
    public JSONArray toJSONArray(Iterable<?> itr) throws JSONConversionException {
        JSONArray jsonArray = new JSONArray();
        for (Object item : itr) {
            jsonArray.put(getJSONValue(item));
        }

        return jsonArray;
    }

    public JSONArray toJSONArray(int[] itr) throws JSONConversionException {
        JSONArray jsonArray = new JSONArray();
        for (int item : itr) {
            jsonArray.put(item);
        }
        return jsonArray;
    }

    public JSONArray toJSONArray(boolean[] itr)
            throws JSONConversionException {
        JSONArray jsonArray = new JSONArray();
        for (boolean item : itr) {
            jsonArray.put(item);
        }
        return jsonArray;
    }

    public JSONArray toJSONArray(long[] itr)
            throws JSONConversionException {
        JSONArray jsonArray = new JSONArray();
        for (long item : itr) {
            jsonArray.put(item);
        }
        return jsonArray;
    }

    /**
     * Each element may be of any convertible type, including another array, and is converted by
     * getJSONValue.
     */
    public <T> JSONArray toJSONArray(T[] itr) throws JSONConversionException {
        JSONArray jsonArray = new JSONArray();
        for (T item : itr) {
            jsonArray.put(getJSONValue(item));
        }
        return jsonArray;
    }
}
