/*
 * Creates and hands out the SDK's SQLite database. getInstance keeps one helper per application
 * Context and replaces it when the infra layer holds a different Context. SQLiteOpenHelper calls
 * onCreate only when the database file does not yet exist, and that call builds all five tables.
 * Because the version stays 1 and onUpgrade does nothing, a schema change made in onCreate reaches
 * only databases created after it.
 */
package com.evdedex.infra.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdedex.infra.Infra;

/**
 * The SDK's one SQLite database. Its tables and columns are those the repositories read and write.
 * Enum columns hold ordinals; -1 stands for "not set" where the readers expect it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "evdedex_messaging.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and onUpgrade as
     * written leaves their tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * volatile, so the unlocked read in getInstance sees a helper fully built by another thread.
     */
    private static volatile DatabaseHelper sInstance;

    private final Context mContext;

    /**
     * The database of the application Context the infra layer holds; a new Context (a new start of
     * the SDK) opens its own.
     */
    public static DatabaseHelper getInstance() {
        Context context = Infra.instance.getApplicationContext();
        DatabaseHelper instance = sInstance;
        // The first test skips the lock when the cached helper already belongs to the current
        // Context. The second test repeats the check under the lock, so two threads cannot both
        // build a helper.
        if (instance == null || instance.mContext != context) {
            synchronized (DatabaseHelper.class) {
                if (sInstance == null || sInstance.mContext != context) {
                    // Contexts are compared by reference, so a new Context passed to Infra.init
                    // leads to a new helper here.
                    sInstance = new DatabaseHelper(context);
                }
                instance = sInstance;
            }
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The -1 defaults mark unset values that readers map back. For example, showed_csat -1
        // reads as CSAT_SHOW_STATUS.NO_VALUE through getShownCsatForValue. state and ttr_type hold
        // enum ordinals, so reordering those enums changes what stored rows mean.
        db.execSQL("CREATE TABLE conversations ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "conversationId TEXT, "
                + "brandId TEXT, "
                + "targetId TEXT, "
                + "state INTEGER, "
                + "ttr_type INTEGER DEFAULT -1, "
                + "assignedAgentId TEXT, "
                + "request_id INTEGER DEFAULT -1, "
                + "last_server_sequence INTEGER DEFAULT -1, "
                + "unread_msg INTEGER DEFAULT 0, "
                + "start_time INTEGER DEFAULT 0, "
                + "close_reason INTEGER DEFAULT -1, "
                + "close_time INTEGER DEFAULT -1, "
                + "showed_csat INTEGER DEFAULT -1, "
                + "updating_in_progress_semaphore INTEGER DEFAULT 0)");
        // dialog_type and channel_type are TEXT, so they hold names such as "MAIN" for
        // DialogType.parse. state is an ordinal of DialogState.
        db.execSQL("CREATE TABLE dialogs ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "dialog_id TEXT, "
                + "conversation_id TEXT, "
                + "brand_id TEXT, "
                + "target_id TEXT, "
                + "state INTEGER, "
                + "ttr_type INTEGER DEFAULT -1, "
                + "dialog_type TEXT, "
                + "channel_type TEXT, "
                + "assigned_agent_id TEXT, "
                + "request_id INTEGER DEFAULT -1, "
                + "last_server_sequence INTEGER DEFAULT -1, "
                + "unread_msg_count INTEGER DEFAULT 0, "
                + "start_timestamp INTEGER DEFAULT 0, "
                + "close_reason INTEGER DEFAULT -1, "
                + "end_timestamp INTEGER DEFAULT -1)");
        // Messages point to their conversation and dialog only through the text ids convID and
        // dialogId. There are no foreign keys.
        db.execSQL("CREATE TABLE messages ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "serverSequence INTEGER DEFAULT -1, "
                + "convID TEXT, "
                + "dialogId TEXT, "
                + "text TEXT, "
                + "contentType TEXT, "
                + "type INTEGER, "
                + "status INTEGER, "
                + "eventId TEXT, "
                + "originatorId TEXT, "
                + "timeStamp INTEGER, "
                + "message_encryptVer INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE files ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "preview TEXT, "
                + "localUrl TEXT DEFAULT '', "
                + "localUrlTimestamp INTEGER DEFAULT 0, "
                + "fileType TEXT, "
                + "loadStatus INTEGER DEFAULT 0, "
                + "swiftPath TEXT, "
                + "relatedMessageRowID INTEGER)");
        // originatorId is UNIQUE, so inserting a user whose id is already stored fails, and
        // SQLiteDatabase.insert returns -1 instead of adding a row.
        db.execSQL("CREATE TABLE users ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "originatorId TEXT UNIQUE, "
                + "brandId TEXT, "
                + "nickname TEXT, "
                + "profileImage TEXT, "
                + "user_encryptVer INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version so far.
    }
}
