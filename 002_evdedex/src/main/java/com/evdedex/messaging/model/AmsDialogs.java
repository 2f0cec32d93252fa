package com.evdedex.messaging.model;

import android.content.ContentValues;

import com.evdedex.infra.database.BaseDBRepository;
import com.evdedex.infra.database.DataBaseExecutor;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.cache.DialogsCacheProvider;

/**
 * Repository over the "dialogs" table, with the dialogs kept in memory by its cache.
 */
public class AmsDialogs extends BaseDBRepository {

    private static final String TAG = AmsDialogs.class.getSimpleName();

    private final DialogsCacheProvider mDialogsCache;

    public AmsDialogs(DialogsCacheProvider dialogsCache) {
        super("dialogs");
        mDialogsCache = dialogsCache;
    }

    /**
     * The dialog currently open in memory, or null.
     */
    public Dialog getActiveDialog() {
        return mDialogsCache.getActiveDialog();
    }

    /**
     * Sets the last server sequence of a cobrowse dialog, in memory and in its row.
     */
    public void updateSequenceForCobrowseDialog(final Dialog dialog, final int sequence) {
        dialog.setLastServerSequence(sequence);
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("last_server_sequence", sequence);
                int updated = getDB().update(values, "dialog_id=?", new String[]{dialog.getDialogId()});
                LPMobileLog.d(TAG, "Cobrowse dialog " + dialog.getDialogId() + " sequence set to " + sequence + ", rows: " + updated);
            }
        });
    }
}
