/*
 * Maps JSON to plain objects by reflection in both directions. Reading starts from getJSONBean or
 * parse and goes through readValue, which dispatches on the raw class of the target type. It
 * recurses into fillFields for nested beans and into itself for arrays, collections and maps.
 * Writing goes through toJSONObject and writeValue the same way. Only public fields that are not
 * static, transient, final or synthetic take part, and public fields inherited from superclasses
 * are included. Errors are swallowed at every level: a bad value leaves its field unchanged, and a
 * bad document yields null.
 */
package cn.talbevan.utils.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.talbevan.childmind.model.network.utils.HttpCache;

/**
 * Base of the JSON-mapped beans. The bean's public, non-static, non-transient fields are the JSON
 * keys: JSON is read into them by reflection (nested beans, List/ArrayList fields of beans with
 * their generic type, arrays) and written back the same way. toString() is the bean's JSON.
 */
public class JSONBean {

    /**
     * The cache entry this bean was read from (set by the HTTP layer), so deleteCachedData can drop
     * it and the next request goes to the server.
     */
    public transient String cacheKey;

    /**
     * Parses json into a new instance of cls. Returns null for null, empty or broken JSON.
     */
    public static <T> T getJSONBean(String json, Class<T> cls) {
        if (json == null || cls == null) {
            return null;
        }
        // Text that is blank after trimming is treated like an empty string and gives null.
        json = json.trim();
        if (json.length() == 0) {
            return null;
        }
        try {
            // The top level must be a JSON object; array text throws here and the method returns
            // null.
            return getJSONBean(new JSONObject(json), cls);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads a JSONObject into a new instance of cls; null when either is null or cls cannot be made.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getJSONBean(JSONObject json, Class<T> cls) {
        if (json == null || cls == null) {
            return null;
        }
        try {
            return (T) readValue(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills this bean's fields from json (missing keys leave the fields as they are).
     */
    public void parse(JSONObject json) {
        if (json != null) {
            // Only keys present in json change fields, so a partial object updates the bean in
            // place.
            fillFields(this, json);
        }
    }

    public JSONObject toJSONObject() {
        return toJSONObject(this);
    }

    /**
     * Drops the cached server answer this bean came from.
     */
    public void deleteCachedData() {
        if (cacheKey != null) {
            HttpCache.remove(cacheKey);
        }
    }

    @Override
    public String toString() {
        // Builds a new JSON object on every call.
        return toJSONObject().toString();
    }

    /**
     * Writes any bean (JSONBean or not) as a JSONObject of its public fields.
     */
    public static JSONObject toJSONObject(Object bean) {
        JSONObject json = new JSONObject();
        if (bean == null) {
            // A null bean writes as an empty object.
            return json;
        }
        for (Field field : bean.getClass().getFields()) {
            if (!isMapped(field)) {
                continue;
            }
            try {
                Object value = writeValue(field.get(bean), 0);
                // Null values are left out rather than written as JSON null, so reading the text
                // back leaves those fields at their defaults.
                if (value != null) {
                    json.put(field.getName(), value);
                }
            } catch (Exception e) {
                // a field that can't be written is left out
            }
        }
        return json;
    }

    // ---------------------------------------------------------------------------------------------

    private static boolean isMapped(Field field) {
        int mod = field.getModifiers();
        // The same filter is used for reading and writing, so final fields are neither read nor
        // written.
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !Modifier.isFinal(mod) && !field.isSynthetic();
    }

    private static void fillFields(Object bean, JSONObject json) {
        for (Field field : bean.getClass().getFields()) {
            if (!isMapped(field) || !json.has(field.getName())) {
                continue;
            }
            try {
                // A JSON null reads as a Java null.
                Object raw = json.isNull(field.getName()) ? null : json.get(field.getName());
                Class<?> type = field.getType();
                if (raw == null) {
                    // Primitive fields keep their value on null, since null cannot be stored in
                    // them.
                    if (!type.isPrimitive()) {
                        field.set(bean, null);
                    }
                    continue;
                }
                Object value = readValue(raw, field.getGenericType());
                // A value that cannot be converted, such as "abc" into an int, comes back null. A
                // primitive field then keeps its old value instead of throwing.
                if (value != null || !type.isPrimitive()) {
                    field.set(bean, value);
                }
            } catch (Exception e) {
                // a value of the wrong shape leaves the field as it is
            }
        }
    }

    /**
     * Reduces a generic type to the class to build: List<Foo> gives List, Foo[] written
     * generically gives Foo[], ? extends Foo gives Foo, and a type variable gives Object.
     */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            // A zero-length array is built only to obtain its array class.
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return upper.length > 0 ? rawClass(upper[0]) : Object.class;
        }
        return Object.class;
    }

    /**
     * Map<String, Foo> at index 1 gives Foo. A raw List gives Object, so its items stay raw JSON
     * values.
     */
    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (args.length > index) {
                return args[index];
            }
        }
        return Object.class;
    }

    /**
     * Converts one JSON value (JSONObject, JSONArray, String, Number, Boolean) into the given type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Object raw, Type type) throws Exception {
        if (raw == null || raw == JSONObject.NULL) {
            return null;
        }
        Class<?> cls = rawClass(type);

        if (cls == String.class || cls == CharSequence.class) {
            // Any JSON value becomes text, so a nested object lands as its JSON string.
            return String.valueOf(raw);
        }
        if (cls == int.class || cls == Integer.class) {
            // Narrowing uses the Number conversions: "3.7" reads as 3, and 300 read into a byte
            // becomes 44.
            return toNumber(raw) == null ? null : toNumber(raw).intValue();
        }
        if (cls == long.class || cls == Long.class) {
            return toNumber(raw) == null ? null : toNumber(raw).longValue();
        }
        if (cls == double.class || cls == Double.class) {
            return toNumber(raw) == null ? null : toNumber(raw).doubleValue();
        }
        if (cls == float.class || cls == Float.class) {
            return toNumber(raw) == null ? null : toNumber(raw).floatValue();
        }
        if (cls == short.class || cls == Short.class) {
            return toNumber(raw) == null ? null : toNumber(raw).shortValue();
        }
        if (cls == byte.class || cls == Byte.class) {
            return toNumber(raw) == null ? null : toNumber(raw).byteValue();
        }
        if (cls == boolean.class || cls == Boolean.class) {
            if (raw instanceof Boolean) {
                return raw;
            }
            if (raw instanceof Number) {
                // Numbers are true when non-zero. Strings are true only for "true" in any case or
                // "1", so "yes" is false.
                return ((Number) raw).intValue() != 0;
            }
            String s = String.valueOf(raw).trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        if (cls == char.class || cls == Character.class) {
            String s = String.valueOf(raw);
            // The first character is taken, so the number 65 becomes '6'. An empty string gives
            // null.
            return s.length() > 0 ? s.charAt(0) : null;
        }
        if (cls == JSONObject.class) {
            return raw instanceof JSONObject ? raw : null;
        }
        if (cls == JSONArray.class) {
            return raw instanceof JSONArray ? raw : null;
        }
        if (cls == Object.class) {
            // An Object field receives the raw JSON value itself: a JSONObject, a JSONArray, a
            // String, a Number or a Boolean.
            return raw;
        }
        if (cls.isEnum()) {
            try {
                // Enums match by exact constant name; an unknown name gives null.
                return Enum.valueOf((Class<Enum>) cls, String.valueOf(raw));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (cls.isArray()) {
            if (!(raw instanceof JSONArray)) {
                return null;
            }
            JSONArray array = (JSONArray) raw;
            // The generic component type is kept so elements such as List<Foo> still know their
            // item type.
            Type componentType = type instanceof GenericArrayType
                    ? ((GenericArrayType) type).getGenericComponentType() : cls.getComponentType();
            Object result = Array.newInstance(cls.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                Object item = readValue(array.opt(i), componentType);
                // The array has exactly the JSON length. A null item leaves 0 in a primitive array
                // and null in an object array.
                if (item != null || !cls.getComponentType().isPrimitive()) {
                    Array.set(result, i, item);
                }
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(cls)) {
            if (!(raw instanceof JSONArray)) {
                return null;
            }
            JSONArray array = (JSONArray) raw;
            Collection<Object> result;
            // A concrete collection class is built through its no-argument constructor; any
            // interface or abstract type gets an ArrayList.
            if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
                result = (Collection<Object>) newInstance(cls);
            } else {
                result = new ArrayList<Object>();
            }
            Type itemType = typeArgument(type, 0);
            for (int i = 0; i < array.length(); i++) {
                Object item = readValue(array.opt(i), itemType);
                // Null items are dropped, so the list can be shorter than the JSON array:
                // [1,null,"x"] read as List<Integer> becomes [1].
                if (item != null) {
                    result.add(item);
                }
            }
            return result;
        }
        if (Map.class.isAssignableFrom(cls)) {
            if (!(raw instanceof JSONObject)) {
                return null;
            }
            JSONObject object = (JSONObject) raw;
            // Every Map target gets a LinkedHashMap in the key order JSONObject.keys() returns.
            // Null values are kept under their keys.
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            Type valueType = typeArgument(type, 1);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, readValue(object.opt(key), valueType));
            }
            return result;
        }
        // a bean: a class with a no-argument constructor and public fields
        if (!(raw instanceof JSONObject)) {
            if (raw instanceof String) {
                // a nested bean sent as a JSON string
                String s = ((String) raw).trim();
                // Only text starting with "{" is parsed. Invalid text throws up to the caller,
                // which leaves the field unchanged.
                if (s.startsWith("{")) {
                    return readValue(new JSONObject(s), type);
                }
            }
            return null;
        }
        Object bean = newInstance(cls);
        // null when the class has no no-argument constructor. setAccessible lets private
        // constructors be used.
        if (bean == null) {
            return null;
        }
        fillFields(bean, (JSONObject) raw);
        return bean;
    }

    private static Number toNumber(Object raw) {
        if (raw instanceof Number) {
            return (Number) raw;
        }
        if (raw instanceof Boolean) {
            // Booleans count as 1 and 0 so they can fill number fields.
            return ((Boolean) raw) ? 1 : 0;
        }
        String s = String.valueOf(raw).trim();
        if (s.length() == 0) {
            return null;
        }
        try {
            // A point or an exponent parses as a double, so "1e3" gives 1000.0. Otherwise the text
            // parses as a long, and "99999999999999999999" fails and gives null.
            if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
                return Double.parseDouble(s);
            }
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object newInstance(Class<?> cls) {
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a field value into what JSONObject.put takes; null for values that have no JSON
     * form (views, players...).
     */
    private static Object writeValue(Object value, int depth) {
        // Beyond 32 nested levels the value is left out. A bean that refers to itself therefore
        // stops after a fixed depth instead of recursing without end.
        if (value == null || depth > 32) {
            return null;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            // JSON has no NaN or infinity, so such numbers are left out.
            if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
                return null;
            }
            if (value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())) {
                return null;
            }
            return value;
        }
        if (value instanceof Character || value instanceof CharSequence) {
            // Characters and other CharSequences such as StringBuilder are written as text.
            return String.valueOf(value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                Object converted = writeValue(item, depth + 1);
                // Null items become JSON null so positions stay in place, unlike fields, which are
                // dropped.
                array.put(converted == null ? JSONObject.NULL : converted);
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                Object converted = writeValue(Array.get(value, i), depth + 1);
                array.put(converted == null ? JSONObject.NULL : converted);
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object converted = writeValue(entry.getValue(), depth + 1);
                // Entries with a null key or an unwritable value are dropped, and other keys are
                // written as their String.valueOf text.
                if (converted != null && entry.getKey() != null) {
                    try {
                        object.put(String.valueOf(entry.getKey()), converted);
                    } catch (JSONException e) {
                        // left out
                    }
                }
            }
            return object;
        }
        String name = value.getClass().getName();
        // Other platform and library types reaching this point, such as Date or a View, have no
        // JSON form and are left out.
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
                || name.startsWith("dalvik.") || name.startsWith("org.")) {
            return null;
        }
        // a bean
        JSONObject object = new JSONObject();
        // Any other object is written from its public mapped fields, whether or not it extends
        // JSONBean.
        for (Field field : value.getClass().getFields()) {
            if (!isMapped(field)) {
                continue;
            }
            try {
                Object converted = writeValue(field.get(value), depth + 1);
                if (converted != null) {
                    object.put(field.getName(), converted);
                }
            } catch (Exception e) {
                // left out
            }
        }
        return object;
    }
}
