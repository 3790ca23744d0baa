/*
 * Keeps the app's local SQLite data in one database: key/value settings (the JSON config and the
 * current userKey), messages and devices. Every public method reaches the database through
 * db(context), which calls initDb on first use when a context is given; methods that pass null
 * rely on initDb having run earlier. Device rows and most message queries filter by the userKey
 * read from the setting table on each call, so after setUserKey they see only the new user's rows.
 * splitIds and placeholders turn a comma-separated id string into a parameterized IN clause.
 */
package com.privilin.xp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.privilin.xp.db.model.DeviceModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地存储：配置、当前用户、推送消息和用户的设备。initDb 打开数据库后，不带 context
 * （或 context 为 null）的调用都用它。
 */
public class DBManager {
    private static final String TAG = "DBManager";
    private static final String DB_NAME = "xp.db";
    /**
     * onUpgrade is empty, so raising this version changes no tables; any schema change needs code
     * there.
     */
    private static final int DB_VERSION = 1;

    /**
     * Created once by initDb and then reused by every call.
     */
    private static DbHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE setting (name TEXT PRIMARY KEY, value TEXT)");
            db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, userKey TEXT, msgType TEXT, "
                    + "childType INTEGER, title TEXT, content TEXT, time INTEGER, isRead INTEGER DEFAULT 0)");
            // The key (id, userKey) lets the same device id be stored once per user; saveDevice's
            // CONFLICT_REPLACE overwrites only the current user's row.
            db.execSQL("CREATE TABLE device (id TEXT, userKey TEXT, name TEXT, ip TEXT, port INTEGER, "
                    + "isOnline INTEGER, onoff INTEGER, PRIMARY KEY (id, userKey))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static synchronized void initDb(Context context) {
        if (helper == null) {
            // The application context is kept so the helper does not hold on to an activity.
            helper = new DbHelper(context.getApplicationContext());
        }
    }

    private static SQLiteDatabase db(Context context) {
        // A call with a null context works only after initDb has run; otherwise helper is still
        // null on the next line.
        if (helper == null && context != null) {
            initDb(context);
        }
        return helper.getWritableDatabase();
    }

    private static String getSetting(Context context, String name) {
        try (Cursor c = db(context).rawQuery("SELECT value FROM setting WHERE name = ?", new String[]{name})) {
            // null when the setting has never been written.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void putSetting(Context context, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // CONFLICT_REPLACE on the primary key name makes this an insert-or-update.
        db(context).insertWithOnConflict("setting", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String userKey(Context context) {
        String key = getSetting(context, "userKey");
        // A missing key becomes "" instead of null, because rawQuery rejects a null bind argument.
        return key == null ? "" : key;
    }

    /* ---------------- 配置 ---------------- */

    public static void updateConfig(Context context, JSONObject config) {
        putSetting(context, "config", config.toString());
    }

    public static JSONObject selectConfig(Context context) throws JSONException {
        String config = getSetting(context, "config");
        // Returns null when no config was saved; stored text that is not valid JSON throws
        // JSONException.
        return config == null ? null : new JSONObject(config);
    }

    /* ---------------- 用户 ---------------- */

    public static void setUserKey(Context context, String alias) {
        putSetting(context, "userKey", alias);
    }

    /* ---------------- 消息 ---------------- */

    public static long insertMsg(Context context, String msgType, int childType, String title, String content) {
        ContentValues values = new ContentValues();
        // Each message is stamped with the user current at insert time.
        values.put("userKey", userKey(context));
        values.put("msgType", msgType);
        values.put("childType", childType);
        values.put("title", title);
        values.put("content", content);
        // Milliseconds since the epoch; queryMsg sorts on this, newest first.
        values.put("time", System.currentTimeMillis());
        values.put("isRead", 0);
        return db(context).insert("message", null, values);
    }

    public static JSONObject hasNewMessage(Context context) {
        JSONObject counts = new JSONObject();
        try {
            // Both keys are preset to 0 so the result always has them; other msgType values appear
            // as extra keys. Example: two unread "device" rows give {"device":2,"notice":0}.
            counts.put("device", 0);
            counts.put("notice", 0);
            try (Cursor c = db(context).rawQuery("SELECT msgType, COUNT(*) FROM message WHERE userKey = ? AND isRead = 0 GROUP BY msgType",
                    new String[]{userKey(context)})) {
                while (c.moveToNext()) {
                    counts.put(c.getString(0), c.getInt(1));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "hasNewMessage: ", e);
        }
        return counts;
    }

    public static JSONArray selectMsg(Context context, String msgType) {
        return queryMsg(context, "msgType = ?", new String[]{msgType});
    }

    public static JSONArray selectMsgByIds(Context context, String ids) {
        List<String> idList = splitIds(ids);
        // Example: ids "3, 5,,7" becomes ["3","5","7"] and the clause "id IN (?,?,?)".
        return queryMsg(context, "id IN (" + placeholders(idList.size()) + ")", idList.toArray(new String[0]));
    }

    private static JSONArray queryMsg(Context context, String where, String[] args) {
        // userKey goes first because it is the first placeholder in the SQL below, followed by the
        // caller's arguments in order.
        String[] allArgs = new String[args.length + 1];
        allArgs[0] = userKey(context);
        System.arraycopy(args, 0, allArgs, 1, args.length);
        JSONArray msgs = new JSONArray();
        try (Cursor c = db(context).rawQuery("SELECT id, msgType, childType, title, content, time, isRead FROM message WHERE userKey = ? AND "
                + where + " ORDER BY time DESC, id DESC", allArgs)) {
            while (c.moveToNext()) {
                JSONObject msg = new JSONObject();
                msg.put("id", c.getLong(0));
                msg.put("msgType", c.getString(1));
                msg.put("childType", c.getInt(2));
                msg.put("title", c.getString(3));
                msg.put("content", c.getString(4));
                msg.put("time", c.getLong(5));
                msg.put("isRead", c.getInt(6));
                msgs.put(msg);
            }
        } catch (JSONException e) {
            Log.e(TAG, "queryMsg: ", e);
        }
        return msgs;
    }

    public static void updateMsgStatus(String ids) {
        List<String> idList = splitIds(ids);
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        // Matched by id alone, without userKey, and with a null context, so initDb must have run
        // before.
        db(null).update("message", values, "id IN (" + placeholders(idList.size()) + ")", idList.toArray(new String[0]));
    }

    public static void updateMsgTypeStatus(Context context, String msgType) {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        db(context).update("message", values, "userKey = ? AND msgType = ?", new String[]{userKey(context), msgType});
    }

    public static void deleteMsg(String ids) {
        List<String> idList = splitIds(ids);
        // Like updateMsgStatus, deletes by id alone and needs the database opened earlier.
        db(null).delete("message", "id IN (" + placeholders(idList.size()) + ")", idList.toArray(new String[0]));
    }

    private static List<String> splitIds(String ids) {
        List<String> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                // Blank pieces are skipped and the rest trimmed, so a null or empty string gives
                // an empty list.
                if (!id.trim().isEmpty()) {
                    list.add(id.trim());
                }
            }
        }
        return list;
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Example: count 3 gives "?,?,?"; count 0 gives "".
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /* ---------------- 设备 ---------------- */

    public static void saveDevice(DeviceModel device) {
        ContentValues values = new ContentValues();
        values.put("id", device.id);
        // Written under the current user; the null context means initDb must already have run.
        values.put("userKey", userKey(null));
        values.put("name", device.name);
        values.put("ip", device.ip);
        values.put("port", device.port);
        values.put("isOnline", device.isOnline);
        values.put("onoff", device.onoff);
        // The whole row is replaced, so every column takes the model's value, including ones the
        // caller did not change.
        db(null).insertWithOnConflict("device", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static DeviceModel selectDevice(String id) {
        // Arguments follow the SQL order in queryDevice: userKey, then id; the primary key allows
        // at most one match.
        List<DeviceModel> devices = queryDevice("id = ?", new String[]{userKey(null), id});
        return devices.isEmpty() ? null : devices.get(0);
    }

    public static JSONArray loadUserDevice(Context context) throws JSONException {
        JSONArray array = new JSONArray();
        // "1 = 1" completes the "userKey = ? AND" clause, so every device of the current user is
        // returned.
        for (DeviceModel device : queryDevice("1 = 1", new String[]{userKey(context)})) {
            JSONObject o = new JSONObject();
            o.put("id", device.id);
            o.put("name", device.name);
            o.put("ip", device.ip);
            o.put("port", device.port);
            o.put("isOnline", device.isOnline);
            o.put("onoff", device.onoff);
            array.put(o);
        }
        return array;
    }

    private static List<DeviceModel> queryDevice(String where, String[] args) {
        List<DeviceModel> devices = new ArrayList<>();
        // Callers must put userKey first in args, since it is the first placeholder.
        try (Cursor c = db(null).rawQuery("SELECT id, name, ip, port, isOnline, onoff FROM device WHERE userKey = ? AND " + where, args)) {
            while (c.moveToNext()) {
                DeviceModel device = new DeviceModel();
                device.id = c.getString(0);
                device.name = c.getString(1);
                device.ip = c.getString(2);
                device.port = c.getInt(3);
                device.isOnline = c.getInt(4);
                device.onoff = c.getInt(5);
                devices.add(device);
            }
        }
        return devices;
    }
}
