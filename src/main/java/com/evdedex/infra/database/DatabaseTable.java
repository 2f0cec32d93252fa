/*
 * Wraps one table name and forwards each call to the writable database of
 * DatabaseHelper.getInstance(). The database is fetched on every call, so a helper replaced for a
 * new Context is picked up. Cursors that are returned belong to the caller, who must close them.
 */
package com.evdedex.infra.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One table of the SDK's database. Selections are handed to SQLite as they are, so a selection may
 * carry its own "order by ... limit ..." tail.
 */
public class DatabaseTable {

    private final String mTableName;

    public DatabaseTable(String tableName) {
        mTableName = tableName;
    }

    private SQLiteDatabase database() {
        // The first getWritableDatabase call may create the file and run onCreate, which is disk
        // work.
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return database().query(mTableName, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return database().query(mTableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Queries this table joined as the join clause says, e.g. "JOIN dialogs ON ...".
     */
    public Cursor query(String joinClause, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // Both conversations and dialogs have a "state" column, so a join's columns and selection
        // may need table prefixes to avoid ambiguity.
        return database().query(mTableName + " " + joinClause, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor rawQuery(String sql, Object... args) {
        String[] selectionArgs = null;
        if (args != null) {
            selectionArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                // Each argument becomes its String.valueOf form, so 5L becomes "5". A null
                // argument stays null.
                selectionArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
            }
        }
        return database().rawQuery(sql, selectionArgs);
    }

    public long insert(ContentValues values) {
        // Returns the new row's _id, or -1 when SQLite rejects the row.
        return database().insert(mTableName, null, values);
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return database().update(mTableName, values, whereClause, whereArgs);
    }

    public int removeAll(String whereClause, String[] whereArgs) {
        // A null whereClause deletes every row. The result is the number of rows removed.
        return database().delete(mTableName, whereClause, whereArgs);
    }
}
