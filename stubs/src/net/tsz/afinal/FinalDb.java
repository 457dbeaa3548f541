/*
 * Stand-in for afinal's ORM class net.tsz.afinal.FinalDb: a small working replacement with the
 * calls the app makes. It stores entity objects in a real SQLite database:
 * - each entity class is one table, named by @Table or else, as afinal does, by the class's full
 *   name with '.' replaced by '_' (getTableName); it is created on first use, and columns that a
 *   later version of the class adds are added to an existing table;
 * - each non-static, non-transient field of a simple type (numbers, boolean, char, String, Date)
 *   is a column, named by @Property(column) / @Id(column) or else by the field name; fields of
 *   superclasses count too;
 * - the primary key is the @Id field, else a field named "id" (or "_id"), else the first field;
 *   an int or long key is numbered by SQLite when it is 0 on save, any other key is stored as given;
 * - every value goes to SQLite as a bound parameter; where-clauses given by the caller are used as
 *   they are, with optional arguments for their '?'.
 * save() replaces a row with the same key (afinal would fail on it); update() writes every column
 * of the entity, nulls included.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FinalDb {

    private static final String TAG = "FinalDb";
    private static final HashMap<String, FinalDb> daoMap = new HashMap<String, FinalDb>();
    private static final HashMap<Class<?>, TableInfo> tableInfos = new HashMap<Class<?>, TableInfo>();

    /** Told when the database version given to create() is newer than the stored one. */
    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final SQLiteDatabase db;
    private final boolean debug;
    private final HashSet<String> checkedTables = new HashSet<String>();

    private FinalDb(Context context, String dbName, boolean debug, int version, final DbUpdateListener listener) {
        this.debug = debug;
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase database) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                if (listener != null) {
                    listener.onUpgrade(database, oldVersion, newVersion);
                } else {
                    dropAllTables(database);
                }
            }
        };
        this.db = helper.getWritableDatabase();
    }

    public static FinalDb create(Context context) {
        return create(context, "afinal.db", false, 1, null);
    }

    public static FinalDb create(Context context, boolean isDebug) {
        return create(context, "afinal.db", isDebug, 1, null);
    }

    public static FinalDb create(Context context, String dbName) {
        return create(context, dbName, false, 1, null);
    }

    public static FinalDb create(Context context, String dbName, boolean isDebug) {
        return create(context, dbName, isDebug, 1, null);
    }

    /** One FinalDb per database name, as in afinal. */
    public static synchronized FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion,
                                              DbUpdateListener listener) {
        FinalDb dao = daoMap.get(dbName);
        if (dao == null) {
            Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            dao = new FinalDb(ctx, dbName, isDebug, dbVersion, listener);
            daoMap.put(dbName, dao);
        }
        return dao;
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    /** The table an entity class is stored in. */
    public static String getTableName(Class<?> clazz) {
        return info(clazz).table;
    }

    // ------------------------------------------------------------------ writing

    /** Inserts the entity (replacing a row with the same key); a numbered key is set on it. */
    public void save(Object entity) {
        // In this stub, save() goes through saveBindId(), so a key numbered by SQLite is written
        // back into the entity. afinal's own save() leaves the entity's key field as it was;
        // there, only saveBindId() sets the new row id on it.
        saveBindId(entity);
    }

    /** Inserts the entity and, when its key is numbered by SQLite, sets the new key on it. */
    public boolean saveBindId(Object entity) {
        TableInfo t = checkTableExist(entity.getClass());
        ContentValues values = t.values(entity, true);
        debugSql("INSERT INTO " + t.table, values);
        long rowId = db.insertWithOnConflict(quote(t.table), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            return false;
        }
        if (t.id.autoIncrement && t.id.isUnset(entity)) {
            t.id.setLong(entity, rowId);
        }
        return true;
    }

    /** Writes every column of the entity to the row with its key. */
    public void update(Object entity) {
        TableInfo t = checkTableExist(entity.getClass());
        Object key = t.id.get(entity);
        if (key == null) {
            Log.w(TAG, "update: " + t.table + " entity without a key");
            return;
        }
        ContentValues values = t.values(entity, false);
        debugSql("UPDATE " + t.table + " WHERE " + t.id.column + "=" + key, values);
        db.update(quote(t.table), values, quote(t.id.column) + "=?", new String[]{arg(key)});
    }

    /** Writes the entity's columns (its key left out) to the rows the where-clause selects. */
    public void update(Object entity, String strWhere, Object... whereArgs) {
        TableInfo t = checkTableExist(entity.getClass());
        ContentValues values = t.values(entity, false);
        debugSql("UPDATE " + t.table + " WHERE " + strWhere, values);
        db.update(quote(t.table), values, emptyToNull(strWhere), args(whereArgs));
    }

    public void delete(Object entity) {
        TableInfo t = checkTableExist(entity.getClass());
        deleteById(entity.getClass(), t.id.get(entity));
    }

    public void deleteById(Class<?> clazz, Object id) {
        TableInfo t = checkTableExist(clazz);
        if (id == null) {
            return;
        }
        debugSql("DELETE FROM " + t.table + " WHERE " + t.id.column + "=" + id, null);
        db.delete(quote(t.table), quote(t.id.column) + "=?", new String[]{arg(id)});
    }

    public void deleteByWhere(Class<?> clazz, String strWhere, Object... whereArgs) {
        TableInfo t = checkTableExist(clazz);
        debugSql("DELETE FROM " + t.table + " WHERE " + strWhere, null);
        db.delete(quote(t.table), emptyToNull(strWhere), args(whereArgs));
    }

    public void deleteAll(Class<?> clazz) {
        deleteByWhere(clazz, null);
    }

    // ------------------------------------------------------------------ reading

    public <T> T findById(Object id, Class<T> clazz) {
        TableInfo t = checkTableExist(clazz);
        if (id == null) {
            return null;
        }
        List<T> list = query(clazz, t, quote(t.id.column) + "=?", new String[]{arg(id)}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return findAllByWhere(clazz, null, null);
    }

    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        return findAllByWhere(clazz, null, orderBy);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        return findAllByWhere(clazz, strWhere, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
        TableInfo t = checkTableExist(clazz);
        return query(clazz, t, emptyToNull(strWhere), null, emptyToNull(orderBy));
    }

    /** The rows the where-clause selects, its '?' filled from whereArgs in order. */
    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy, Object... whereArgs) {
        TableInfo t = checkTableExist(clazz);
        return query(clazz, t, emptyToNull(strWhere), args(whereArgs), emptyToNull(orderBy));
    }

    private <T> List<T> query(Class<T> clazz, TableInfo t, String where, String[] args, String orderBy) {
        debugSql("SELECT FROM " + t.table + " WHERE " + where + " ORDER BY " + orderBy, null);
        ArrayList<T> result = new ArrayList<T>();
        Cursor c = db.query(quote(t.table), null, where, args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                result.add(t.read(clazz, c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    // ------------------------------------------------------------------ tables

    /** Makes sure the entity's table exists with a column for each of its fields. */
    public TableInfo checkTableExist(Class<?> clazz) {
        TableInfo t = info(clazz);
        synchronized (checkedTables) {
            if (checkedTables.contains(t.table)) {
                return t;
            }
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(t.table)).append(" (");
            for (int i = 0; i < t.columns.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(t.columns.get(i).definition());
            }
            sql.append(")");
            debugSql(sql.toString(), null);
            db.execSQL(sql.toString());

            HashSet<String> present = new HashSet<String>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + quote(t.table) + ")", null);
            try {
                int nameIndex = c.getColumnIndex("name");
                while (c.moveToNext()) {
                    present.add(c.getString(nameIndex));
                }
            } finally {
                c.close();
            }
            for (Column col : t.columns) {
                if (!present.contains(col.column) && !col.primaryKey) {
                    String alter = "ALTER TABLE " + quote(t.table) + " ADD COLUMN " + col.definition();
                    debugSql(alter, null);
                    db.execSQL(alter);
                }
            }
            checkedTables.add(t.table);
        }
        return t;
    }

    private static void dropAllTables(SQLiteDatabase database) {
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name NOT LIKE ? AND name<>?",
                new String[]{"table", "sqlite_%", "android_metadata"});
        ArrayList<String> names = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String name : names) {
            database.execSQL("DROP TABLE IF EXISTS " + quote(name));
        }
    }

    private void debugSql(String sql, ContentValues values) {
        if (debug) {
            Log.d(TAG, values == null ? sql : sql + " " + values);
        }
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }

    private static String arg(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return String.valueOf(value);
    }

    private static String[] args(Object[] values) {
        if (values == null || values.length == 0) {
            return null;
        }
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i] == null ? null : arg(values[i]);
        }
        return out;
    }

    private static synchronized TableInfo info(Class<?> clazz) {
        TableInfo t = tableInfos.get(clazz);
        if (t == null) {
            t = new TableInfo(clazz);
            tableInfos.put(clazz, t);
        }
        return t;
    }

    // ------------------------------------------------------------------ mapping

    /** How one entity class maps onto its table. */
    public static class TableInfo {
        final String table;
        final ArrayList<Column> columns = new ArrayList<Column>();
        final Column id;

        TableInfo(Class<?> clazz) {
            Table tableAnn = clazz.getAnnotation(Table.class);
            table = tableAnn != null && !TextUtils.isEmpty(tableAnn.name())
                    ? tableAnn.name() : clazz.getName().replace('.', '_');

            // superclass fields first, so that the first declared field is the base's
            ArrayList<Class<?>> chain = new ArrayList<Class<?>>();
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            HashSet<String> names = new HashSet<String>();
            Column annotated = null, named = null;
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Transient.class) || !Column.supported(f.getType())) {
                        continue;
                    }
                    Column col = new Column(f);
                    if (!names.add(col.column)) {
                        continue;
                    }
                    columns.add(col);
                    if (annotated == null && f.isAnnotationPresent(Id.class)) {
                        annotated = col;
                    }
                    if (named == null && ("id".equals(f.getName()) || "_id".equals(f.getName()))) {
                        named = col;
                    }
                }
            }
            if (columns.isEmpty()) {
                throw new IllegalArgumentException(clazz.getName() + " has no field to store");
            }
            id = annotated != null ? annotated : named != null ? named : columns.get(0);
            id.primaryKey = true;
            id.autoIncrement = id.isIntegral();
        }

        ContentValues values(Object entity, boolean withKey) {
            ContentValues values = new ContentValues();
            for (Column col : columns) {
                if (col.primaryKey && (!withKey || (col.autoIncrement && col.isUnset(entity)))) {
                    continue;
                }
                col.put(values, entity);
            }
            return values;
        }

        <T> T read(Class<T> clazz, Cursor c) {
            T entity;
            try {
                java.lang.reflect.Constructor<T> ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible(true);
                entity = ctor.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(clazz.getName() + " needs a no-argument constructor", e);
            }
            for (Column col : columns) {
                int index = c.getColumnIndex(col.column);
                if (index >= 0) {
                    col.read(entity, c, index);
                }
            }
            return entity;
        }
    }

    static class Column {
        final Field field;
        final String column;
        final String defaultValue;
        boolean primaryKey;
        boolean autoIncrement;

        Column(Field field) {
            this.field = field;
            field.setAccessible(true);
            String name = null, def = null;
            Id idAnn = field.getAnnotation(Id.class);
            Property prop = field.getAnnotation(Property.class);
            if (idAnn != null && !TextUtils.isEmpty(idAnn.column())) {
                name = idAnn.column();
            } else if (prop != null && !TextUtils.isEmpty(prop.column())) {
                name = prop.column();
            }
            if (prop != null && !TextUtils.isEmpty(prop.defaultValue())) {
                def = prop.defaultValue();
            }
            this.column = name != null ? name : field.getName();
            this.defaultValue = def;
        }

        static boolean supported(Class<?> type) {
            return type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class
                    || type == Short.class || type == Byte.class || type == Boolean.class || type == Float.class
                    || type == Double.class || type == Character.class || Date.class.isAssignableFrom(type);
        }

        boolean isIntegral() {
            Class<?> type = field.getType();
            return type == int.class || type == Integer.class || type == long.class || type == Long.class;
        }

        String sqlType() {
            Class<?> type = field.getType();
            if (type == String.class || type == char.class || type == Character.class) {
                return "TEXT";
            }
            if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
                return "REAL";
            }
            return "INTEGER";
        }

        String definition() {
            StringBuilder sb = new StringBuilder(quote(column)).append(' ');
            if (primaryKey) {
                sb.append(autoIncrement ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType() + " PRIMARY KEY");
            } else {
                sb.append(sqlType());
                if (defaultValue != null) {
                    // a constant of the entity's own annotation, not a value from outside
                    sb.append(" DEFAULT ").append(android.database.DatabaseUtils.sqlEscapeString(defaultValue));
                }
            }
            return sb.toString();
        }

        Object get(Object entity) {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean isUnset(Object entity) {
            Object v = get(entity);
            return v == null || (v instanceof Number && ((Number) v).longValue() == 0);
        }

        void setLong(Object entity, long value) {
            try {
                Class<?> type = field.getType();
                if (type == int.class || type == Integer.class) {
                    field.set(entity, (int) value);
                } else {
                    field.set(entity, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void put(ContentValues values, Object entity) {
            Object v = get(entity);
            if (v == null) {
                values.putNull(column);
            } else if (v instanceof String) {
                values.put(column, (String) v);
            } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                values.put(column, ((Number) v).intValue());
            } else if (v instanceof Long) {
                values.put(column, (Long) v);
            } else if (v instanceof Float || v instanceof Double) {
                values.put(column, ((Number) v).doubleValue());
            } else if (v instanceof Boolean) {
                values.put(column, ((Boolean) v) ? 1 : 0);
            } else if (v instanceof Character) {
                values.put(column, String.valueOf(v));
            } else if (v instanceof Date) {
                values.put(column, ((Date) v).getTime());
            }
        }

        void read(Object entity, Cursor c, int index) {
            Class<?> type = field.getType();
            try {
                if (c.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(entity, null);
                    }
                    return;
                }
                if (type == String.class) {
                    field.set(entity, c.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(entity, c.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(entity, c.getLong(index));
                } else if (type == short.class || type == Short.class) {
                    field.set(entity, c.getShort(index));
                } else if (type == byte.class || type == Byte.class) {
                    field.set(entity, (byte) c.getInt(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    String s = c.getString(index);
                    field.set(entity, "1".equals(s) || "true".equalsIgnoreCase(s));
                } else if (type == float.class || type == Float.class) {
                    field.set(entity, c.getFloat(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(entity, c.getDouble(index));
                } else if (type == char.class || type == Character.class) {
                    String s = c.getString(index);
                    if (s != null && s.length() > 0) {
                        field.set(entity, s.charAt(0));
                    }
                } else if (Date.class.isAssignableFrom(type)) {
                    long ms = c.getLong(index);
                    field.set(entity, type == java.sql.Date.class ? new java.sql.Date(ms) : new Date(ms));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
