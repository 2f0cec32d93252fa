package com.evdedex.messaging.model;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.evdedex.infra.database.tables.FilesTable;

/**
 * The file of a message: a row of the files table.
 */
public class FileMessage {

    private final String mPreview;
    private final String mFileType;
    private final String mLocalUrl;
    private final String mSwiftPath;
    private final FilesTable.LoadStatus mLoadStatus;
    private long mRelatedMessageRowID = -1;
    private long mFileRowId = -1;

    /**
     * Files built with this constructor keep both row ids at -1; only fromCursor sets them.
     */
    public FileMessage(String preview, String fileType, String localUrl, String swiftPath, FilesTable.LoadStatus loadStatus) {
        mPreview = preview;
        mFileType = fileType;
        mLocalUrl = localUrl;
        mSwiftPath = swiftPath;
        mLoadStatus = loadStatus;
    }

    /**
     * Reads the row at the cursor's current position and does not move the cursor. A missing
     * column makes getColumnIndexOrThrow throw. loadStatus is stored as an ordinal, so reordering
     * LoadStatus changes what stored rows mean, and a value outside its range throws.
     */
    public static FileMessage fromCursor(Cursor cursor) {
        FileMessage fileMessage = new FileMessage(
                cursor.getString(cursor.getColumnIndexOrThrow("preview")),
                cursor.getString(cursor.getColumnIndexOrThrow("fileType")),
                cursor.getString(cursor.getColumnIndexOrThrow("localUrl")),
                cursor.getString(cursor.getColumnIndexOrThrow("swiftPath")),
                FilesTable.LoadStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow("loadStatus"))]);
        fileMessage.mFileRowId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        fileMessage.mRelatedMessageRowID = cursor.getLong(cursor.getColumnIndexOrThrow("relatedMessageRowID"));
        return fileMessage;
    }

    public String getPreview() {
        return mPreview;
    }

    public String getFileType() {
        return mFileType;
    }

    public String getLocalUrl() {
        return mLocalUrl;
    }

    public String getSwiftPath() {
        return mSwiftPath;
    }

    public FilesTable.LoadStatus getLoadStatus() {
        return mLoadStatus;
    }

    /**
     * The row id of the message this file belongs to, -1 until the file is read from the table.
     */
    public long getRelatedMessageRowID() {
        return mRelatedMessageRowID;
    }

    /**
     * The file's own row id, -1 until the file is read from the table.
     */
    public long getFileRowId() {
        return mFileRowId;
    }
}
