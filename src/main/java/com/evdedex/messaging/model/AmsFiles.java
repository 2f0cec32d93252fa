/*
 * Reads and writes rows of the files table, which records each message attachment's preview, type,
 * load status, remote relative path, and the path of its local copy with the time that path was
 * set. Writes that callers must run or read back are returned as DataBaseCommand objects whose
 * query() body holds the work. updateRelativePath and updateStatus instead hand their update to
 * DataBaseExecutor and return nothing. The cleanup queries join files to messages on
 * relatedMessageRowID and messages to conversations on convID, so that local copies can be picked
 * per targetId. removeLocalPathFromDB blanks a path and tells the messages model that the attached
 * message changed.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import androidx.annotation.Nullable;

import com.evdedex.infra.database.BaseDBRepository;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.DataBaseCommand.QueryCommand;
import com.evdedex.infra.database.DataBaseExecutor;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.MessagingFactory;

import java.util.ArrayList;

public class AmsFiles extends BaseDBRepository {

    private static final String TAG = AmsFiles.class.getSimpleName();

    public AmsFiles() {
        super("files");
    }

    /**
     * Builds the insert for a file attached to the message at messageRowId and returns the row id
     * from insert. localUrl and localUrlTimestamp are written only when a local path exists, so a
     * file known only by its swiftPath leaves those columns unset.
     */
    public DataBaseCommand<Long> addFile(final long messageRowId,final FileMessage fileMessage) {
        return new DataBaseCommand<>(new QueryCommand<Long>() {
            @Override
            public Long query() {

                LPMobileLog.d(TAG, "Adding file: " + fileMessage.getLocalUrl() + " type: " + fileMessage.getFileType());

                ContentValues filesValues = new ContentValues();
                filesValues.put("preview", fileMessage.getPreview());

                if (fileMessage.getLocalUrl() != null) {
                    filesValues.put("localUrl", fileMessage.getLocalUrl());
                    // This timestamp marks when the local copy was recorded, and
                    // getMultipleOldestLocalPathFromDB orders by it to find the oldest copies.
                    filesValues.put("localUrlTimestamp", System.currentTimeMillis());
                }

                filesValues.put("fileType", fileMessage.getFileType());
                // Load status is stored as the enum ordinal, so reordering LoadStatus constants
                // changes the meaning of rows already stored.
                filesValues.put("loadStatus",fileMessage.getLoadStatus().ordinal());
                filesValues.put("swiftPath",fileMessage.getSwiftPath());
                filesValues.put("relatedMessageRowID",messageRowId);

                long rowId = getDB().insert(filesValues);
                return rowId;
            }
        });
    }

    /**
     * Overwrites only swiftPath on the row whose _id is fileRowId. The update goes to
     * DataBaseExecutor instead of being returned as a command, so the caller gets no row count and
     * no completion signal.
     */
    public void updateRelativePath(final Long fileRowId, final String relativePath) {
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues filesValues = new ContentValues();

                filesValues.put("swiftPath", relativePath);
                StringBuilder whereBuilder = new StringBuilder();
                whereBuilder.append(BaseColumns._ID).append(" =? ");
                getDB().update(filesValues, whereBuilder.toString(), new String[]{String.valueOf(fileRowId)});
            }
        });
    }

    /**
     * Stores the status ordinal on the row with _id fileRowId, with the same executor hand-off as
     * updateRelativePath, and logs it after the update.
     */
    public void updateStatus(final long fileRowId, final FilesTable.LoadStatus status) {
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues filesValues = new ContentValues();
                filesValues.put("loadStatus", status.ordinal());
                StringBuilder whereBuilder = new StringBuilder();
                whereBuilder.append(BaseColumns._ID).append(" =? ");

                getDB().update(filesValues, whereBuilder.toString(), new String[]{String.valueOf(fileRowId)});
                LPMobileLog.d(TAG, "updateStatus :" + status + " file:" + fileRowId);
            }
        });
    }

    /**
     * Records a new local path and refreshes localUrlTimestamp, which moves the file to the newest
     * end of the oldest-first ordering. The command yields null, not a row count.
     */
    public DataBaseCommand<Void> updateLocalPath(final long fileRowId, final String path) {
        return new DataBaseCommand<>(new QueryCommand<Void>() {
            @Override
            public Void query() {
                ContentValues filesValues = new ContentValues();
                filesValues.put("localUrl", path);
                filesValues.put("localUrlTimestamp", System.currentTimeMillis());
                StringBuilder whereBuilder = new StringBuilder();
                whereBuilder.append(BaseColumns._ID).append(" =? ");

                getDB().update(filesValues, whereBuilder.toString(), new String[]{String.valueOf(fileRowId)});
                return null;
            }
        });
    }

    /**
     * Lists up to limit local paths of files whose messages belong to conversations with this
     * targetId, ordered by localUrlTimestamp ascending. fileTypesString is pasted in as the body
     * of an IN list compared with the lower-cased fileType, so it must already be a quoted,
     * comma-separated, lower-case list such as 'jpg','png'. A null value drops the type filter.
     * Example: with limit 2 and three matching files stamped 30, 10 and 20, the paths stamped 10
     * and 20 are returned.
     */
    public DataBaseCommand<ArrayList<String>> getMultipleOldestLocalPathFromDB(final String targetId, final int limit, @Nullable final String fileTypesString) {
        return new DataBaseCommand<>(new QueryCommand<ArrayList<String>>() {
            @Override
            public ArrayList<String> query() {
                ArrayList<String> oldFileList = new ArrayList<>();
                Cursor cursor;

                final StringBuilder sb = new StringBuilder();
                sb.append("select ").append("localUrl")
                        .append(" from ").append("files").append(", ").append("messages").append(", ").append("conversations")
                        .append(" where ").append("conversations").append(".").append("targetId")
                        .append("=?")
                        .append(" and ")
                        .append("localUrl").append(" <> '' ");

                if (fileTypesString != null){
                    sb.append(" and LOWER(").append("files").append(".").append("fileType").append(") in (").append(fileTypesString).append(") ");
                }

                sb.append(" and ").append("conversations").append(".").append("conversationId")
                        .append("=").append("messages").append(".").append("convID")
                        .append(" and ")
                        .append("files").append(".").append("relatedMessageRowID")
                        .append("=").append("messages").append(".").append("_id")
                        .append(" order by ").append("localUrlTimestamp").append(" limit ").append(limit).append(";");

                final String sql = sb.toString();
                LPMobileLog.d(TAG, "query: " + sql);
                // targetId is the only bound argument; limit and fileTypesString are already part
                // of the SQL text.
                cursor = getDB().rawQuery(sql, new Object[]{targetId});
                // A null cursor or an empty result gives an empty list, never null.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                final String localUrl = cursor.getString(0);
                                LPMobileLog.d(TAG, "getMultipleOldestLocalPathFromDB: Add to list old file with local url: " + localUrl);
                                oldFileList.add(localUrl);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }
                return oldFileList;
            }
        });
    }

    /**
     * Sets localUrl to an empty string and loadStatus to NOT_STARTED on every row with this exact
     * path, and returns how many rows changed. The update matches on localUrl alone; targetId is
     * used only for the notification.
     */
    public DataBaseCommand<Integer> removeLocalPathFromDB(final String targetId, final String localUrl) {
        return new DataBaseCommand<>(new QueryCommand<Integer>() {
            @Override
            public Integer query() {
                int numOfRowsAffected;
                LPMobileLog.d(TAG, "query: searching and removing localUrl: " + localUrl);

                // clear the local path and reset the load status
                ContentValues localPathValues = new ContentValues();
                localPathValues.put("localUrl", "");
                localPathValues.put("loadStatus", FilesTable.LoadStatus.NOT_STARTED.ordinal());

                // The lookup must come before the update, because afterwards no row carries this
                // localUrl and the related message could not be found. When nothing matches, -1 is
                // passed on as the message row id.
                final FileMessage file = getFileByLocalUrl(localUrl);
                long messageRelatedRowId = -1;
                if (file != null) {
                    messageRelatedRowId = file.getRelatedMessageRowID();
                }

                numOfRowsAffected = getDB().update(localPathValues, "localUrl" + "=?", new String[]{localUrl});
                // Notifies the messages model even when zero rows were updated.
                MessagingFactory.getInstance().getController().amsMessages.updateMessageFileChanged(targetId, messageRelatedRowId);
                LPMobileLog.d(TAG, "query: removed " + numOfRowsAffected + " records");

                return numOfRowsAffected;
            }
        });
    }

    /**
     * Returns the number of file records of the given target which have a local path
     * @return the number of the records
     */
    public DataBaseCommand<Integer> getNumOfLocalPathFromDB(final String targetId, @Nullable final String fileTypesString) {
        // Applies the same target, non-empty localUrl, optional type filter and joins as
        // getMultipleOldestLocalPathFromDB, without ordering or limit. The count therefore equals
        // how many paths that method would return with an unbounded limit.
        return new DataBaseCommand<>(new QueryCommand<Integer>() {
            @Override
            public Integer query() {
                int count = 0;

                final StringBuilder sb = new StringBuilder();
                sb.append("select count(*) from ").append("files").append(", ").append("messages").append(", ").append("conversations")
                        .append(" where ").append("conversations").append(".").append("targetId")
                        .append("=?")
                        .append(" and ")
                        .append("localUrl").append(" <> '' ");

                if (fileTypesString != null){
                    sb.append(" and LOWER(").append("files").append(".").append("fileType").append(") in (").append(fileTypesString).append(") ");
                }

                sb.append(" and ").append("conversations").append(".").append("conversationId")
                        .append("=").append("messages").append(".").append("convID")
                        .append(" and ")
                        .append("files").append(".").append("relatedMessageRowID")
                        .append("=").append("messages").append(".").append("_id");

                final String sql = sb.toString();
                Cursor cursor = getDB().rawQuery(sql, new Object[]{targetId});
                // A null cursor or no row leaves the count at 0.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            count = cursor.getInt(0);
                            LPMobileLog.d(TAG, "query: number of records with localUrl: " + count);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                return count;
            }
        });

    }

    /**
     * Queries synchronously in the calling thread and returns the row with this _id as a
     * FileMessage, or null when none exists. getFileByFileRowId wraps it in a command for callers
     * outside a database task.
     */
    public FileMessage getFileByFileRowIdOnDbThread(final long fileRowId) {
        FileMessage file = null;

        Cursor cursor = getDB().rawQuery("SELECT * FROM files WHERE "+ BaseColumns._ID+"=? ", new String[]{String.valueOf(fileRowId)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    file = FileMessage.fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }

        }
        return file;
    }

    public DataBaseCommand<FileMessage> getFileByFileRowId(final long fileRowId) {
        return new DataBaseCommand<FileMessage>(
                new QueryCommand<FileMessage>() {
                    @Override
                    public FileMessage query() {
                        return getFileByFileRowIdOnDbThread(fileRowId);
                    }
                }
        );
    }

    /**
     * Synchronous like getFileByFileRowIdOnDbThread. If several files point to the same message,
     * only the first row the cursor yields is used, in no stated order.
     */
    public FileMessage getFileByMessageRowId(final long messageRowId) {
        FileMessage file = null;
        Cursor cursor = getDB().rawQuery("SELECT * FROM files WHERE relatedMessageRowID=? ",
                new String[]{String.valueOf(messageRowId)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    file = FileMessage.fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }

        }
        return file;
    }

    /**
     * The null projection selects all columns of rows with this localUrl; the first row is
     * returned, or null when there is none.
     */
    private FileMessage getFileByLocalUrl(final String localUrl) {
        FileMessage file = null;
        Cursor cursor = getDB().query(null, "localUrl" + "=? ", new String[]{localUrl}, null,
                null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    file = FileMessage.fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return file;
    }
}
