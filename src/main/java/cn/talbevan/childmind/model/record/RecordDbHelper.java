package cn.talbevan.childmind.model.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterList;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.utils.LogOut;
import cn.talbevan.utils.StringUtils;

/**
 * The watch and listen records, kept on the device in SQLite: one record per serial, the chapter
 * and position last played in it. A save posts "Key_Record_Update".
 */
public class RecordDbHelper {

    /** Message what of getRecordByType; obj is a RecordList. */
    public static final int MSG_RECORD_LIST = 17021602;
    public static final String NOTIF_RECORD_UPDATE = "Key_Record_Update";

    /** Record kinds of getRecordByType: 1 watched (serial types 1 and 2), 3 listened. */
    public static final int TYPE_WATCH = 1;
    public static final int TYPE_LISTEN = 3;

    private static final int MAX_RECORDS = 100;

    private static final String DB_NAME = "records.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "record";

    private static final String[] COLUMNS = {"id", "type", "serial_id", "serial_title", "cover", "chapter_id",
            "chapter_title", "chapter_index", "chapter_count", "position", "duration", "update_time",
            "serial_json", "chapter_json"};

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static OpenHelper openHelper;

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, "
                    + "serial_id TEXT UNIQUE, serial_title TEXT, cover TEXT, chapter_id TEXT, chapter_title TEXT, "
                    + "chapter_index INTEGER, chapter_count INTEGER, position INTEGER, duration INTEGER, "
                    + "update_time INTEGER, serial_json TEXT, chapter_json TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    private static synchronized SQLiteDatabase getDb() {
        if (openHelper == null) {
            openHelper = new OpenHelper(BaseApplication.getInstance());
        }
        return openHelper.getWritableDatabase();
    }

    /**
     * Stores where the chapter was left: position and duration in ms. type is the serial type (1,
     * 2 or 3). A chapter played from the user's own lists is stored under its own serial.
     */
    public static void saveRecord(int type, SerialDetail serialDetail, ChapterList chapterList, ChapterItem chapter, long position, long duration) {
        if (serialDetail == null || chapter == null) {
            return;
        }
        String serialId = !StringUtils.isEmpty(chapter.serialID) ? chapter.serialID : serialDetail.serialID;
        if (StringUtils.isEmpty(serialId) || (serialDetail.isMyDetial && StringUtils.isEmpty(chapter.serialID))) {
            return;
        }
        boolean ownSerial = serialId.equals(serialDetail.serialID) && !serialDetail.isMyDetial;

        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("serial_id", serialId);
        values.put("serial_title", ownSerial ? serialDetail.getTitle() : chapter.getTitle());
        String cover = ownSerial && !StringUtils.isEmpty(serialDetail.getCover()) ? serialDetail.getCover() : chapter.getCover();
        values.put("cover", cover);
        values.put("chapter_id", chapter.contentID);
        values.put("chapter_title", chapter.getTitle());
        int index = 0;
        int count = 0;
        if (chapterList != null && chapterList.items != null) {
            index = chapterList.items.indexOf(chapter) + 1;
            count = chapterList.items.size();
        }
        if (index <= 0 && chapter.index > 0) {
            index = chapter.index;
        }
        values.put("chapter_index", index);
        values.put("chapter_count", ownSerial ? count : 0);
        values.put("position", Math.max(0, position));
        values.put("duration", Math.max(0, duration));
        values.put("update_time", System.currentTimeMillis());
        values.put("serial_json", ownSerial ? serialDetail.toString() : null);
        values.put("chapter_json", chapter.toString());

        try {
            SQLiteDatabase db = getDb();
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            trim(db);
        } catch (Exception e) {
            LogOut.err(e);
            return;
        }
        NotificationCenter.notifyObserver(NOTIF_RECORD_UPDATE);
    }

    /**
     * The record of the serial, or null.
     */
    public static Record getLastRecordBySerialId(String serialId) {
        if (StringUtils.isEmpty(serialId)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = getDb().query(TABLE, COLUMNS, "serial_id = ?", new String[]{serialId}, null, null, "update_time DESC", "1");
            if (cursor.moveToFirst()) {
                return read(cursor);
            }
        } catch (Exception e) {
            LogOut.err(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reads the records of a kind (TYPE_WATCH: serial types 1 and 2; else that serial type) off the
     * main thread and sends them to handler as message 17021602 with a RecordList (newest first).
     */
    public static void getRecordByType(final Handler handler, final int type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RecordList list = getRecordListByType(type);
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_RECORD_LIST, list));
                }
            }
        });
    }

    /**
     * The records of a kind at once (see getRecordByType).
     */
    public static RecordList getRecordListByType(int type) {
        RecordList list = new RecordList();
        Cursor cursor = null;
        try {
            if (type == TYPE_WATCH) {
                cursor = getDb().query(TABLE, COLUMNS, "type = ? OR type = ?", new String[]{"1", "2"}, null, null, "update_time DESC");
            } else {
                cursor = getDb().query(TABLE, COLUMNS, "type = ?", new String[]{String.valueOf(type)}, null, null, "update_time DESC");
            }
            while (cursor.moveToNext()) {
                list.items.add(read(cursor));
            }
        } catch (Exception e) {
            LogOut.err(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private static void trim(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + TABLE + " WHERE id NOT IN (SELECT id FROM " + TABLE
                + " ORDER BY update_time DESC LIMIT ?)", new Object[]{MAX_RECORDS});
    }

    private static Record read(Cursor c) {
        Record record = new Record();
        record.id = c.getLong(0);
        record.type = c.getInt(1);
        record.serialId = c.getString(2);
        record.serialTitle = c.getString(3);
        record.cover = c.getString(4);
        record.chapterId = c.getString(5);
        record.chapterTitle = c.getString(6);
        record.chapterIndex = c.getInt(7);
        record.chapterCount = c.getInt(8);
        record.position = c.getLong(9);
        record.duration = c.getLong(10);
        record.updateTime = c.getLong(11);
        record.serialJSON = c.getString(12);
        record.chapterJSON = c.getString(13);
        return record;
    }
}
