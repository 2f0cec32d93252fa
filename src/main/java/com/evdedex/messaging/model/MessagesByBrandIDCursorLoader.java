/*
 * Loads one target's messages in the background and appends up to two synthetic rows after them: a
 * loading row, which is optional, and a welcome row built from string resources. Each load queries
 * the messaging controller and ties the result to a content URI. A shared observer then restarts
 * the loader when that URI changes. The welcome row is kept between loads and rebuilt only when
 * the time it carries would move earlier. The returned MergeCursor lists the real messages first,
 * then the synthetic rows.
 */
package com.evdedex.messaging.model;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Handler;
import androidx.loader.content.CursorLoader;

import com.evdedex.infra.InternetConnectionService;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;

public class  MessagesByBrandIDCursorLoader extends CursorLoader {
	
	private static final String TAG = MessagesByBrandIDCursorLoader.class.getSimpleName();
	private final String mFirstMessage, mLoadingMessage;
	private String mTargetId;
	private final Messaging mController;
	public static final String URI = "MessagesByBrandIDCursorLoader";
	private final String[] proj;
	private String mBrandId;
	private long mFirstMessageTimestamp = -1;
	
	/**
	 * Shared by every cursor this loader returns; each change calls onContentChanged, which makes
	 * a started loader load again. Its Handler takes the constructing thread's Looper, so the
	 * loader must be built on a thread that has one.
	 */
	private ContentObserver obs = new ContentObserver(new Handler()) {
		public boolean deliverSelfNotifications() {
			return true;
		}

		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	/**
	 * Kept across loads so the welcome row keeps a stable timestamp; null until the first load.
	 */
	private Object[] firstRow = null;

	public MessagesByBrandIDCursorLoader(Context context,String targetId, String brandId) {
		super(context);
		mTargetId = targetId;
		mBrandId = brandId;
		mController = MessagingFactory.getInstance().getController();

        // Column order must match the value order in firstRow and loadingRow: ten message columns
        // followed by three user columns, thirteen in all.
        String[] messagesProj = new String[] { "_id", "serverSequence", "convID",
                "text", "type", "status", "eventId", "originatorId",
                "timeStamp" , "message_encryptVer"};
        String[] usersProj = new String[] { "profileImage",
                "nickname", "user_encryptVer"};
        proj = new String[messagesProj.length + usersProj.length];
        System.arraycopy(messagesProj, 0, proj, 0, messagesProj.length);
        System.arraycopy(usersProj, 0, proj, messagesProj.length, usersProj.length);

        mFirstMessage = getContext().getString(R.string.lp_first_message);
		mLoadingMessage = getContext().getString(R.string.lp_loading_message);
	}

	@Override
	
	public Cursor loadInBackground() {

		Cursor cursor = mController.amsMessages.messagesByTarget(mTargetId,-1,-1, -1);

		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(),AmsMessages.getContentURI(URI+mTargetId));
			cursor.registerContentObserver(obs);
		}
		// Rebuilt on the first load, or when the time before the last message drops; e.g. a stored
		// 999 is replaced once older history makes the last row's timestamp 500, giving 499.
		if ((firstRow == null) || (getTimeBeforeFirstMessage(cursor) < mFirstMessageTimestamp)) {
			mFirstMessageTimestamp = getTimeBeforeFirstMessage(cursor);
			firstRow = new Object[] {
					0 ,-1, "", mFirstMessage, MessagingChatMessage.MessageType.BRAND.ordinal(),
                    MessagingChatMessage.MessageState.RECEIVED.ordinal(), 0, "", mFirstMessageTimestamp, EncryptionVersion.NONE.ordinal(),
					"", "", EncryptionVersion.NONE.ordinal()};
		}
		
		// A loading row is added only while the brand is not yet updated or more conversations can
		// be fetched, and only with a network; its -2 in the sequence column sets it apart from
		// the welcome row's -1.
		final boolean done = mController.mConnectionController.isUpdated(mBrandId) &&
				!mController.amsConversations.isMoreConversationAvailableToLoad(mTargetId);
		Object[] loadingRow = null;
        if (!done && InternetConnectionService.isNetworkAvailable())
        {
            loadingRow =  new Object[]{
                0, -2, "", mLoadingMessage, MessagingChatMessage.MessageType.LOADING.ordinal(),
                MessagingChatMessage.MessageState.RECEIVED.ordinal(), 0, "", mFirstMessageTimestamp, EncryptionVersion.NONE.ordinal(),
                "", "", EncryptionVersion.NONE.ordinal() };
        }
		
		LPMobileLog.d(TAG, "Updating cursor. loading = " + (loadingRow != null));

		MatrixCursor matrixCursor = new MatrixCursor(proj);
		if (loadingRow != null) {
			matrixCursor.addRow(loadingRow);
		}
        matrixCursor.addRow(firstRow);

		// MergeCursor skips a null message cursor, so when the query returns nothing only the
		// synthetic rows remain.
		return new MergeCursor(new Cursor[] { cursor, matrixCursor });
	}
	
	/**
	 * Returns one millisecond before the timestamp of the cursor's last row, or the current time
	 * for a null or empty cursor, and leaves the cursor on its first row.
	 */
	private long getTimeBeforeFirstMessage(Cursor cursor) {
		if (cursor != null && cursor.moveToLast()) {
		    long time = cursor.getLong(cursor.getColumnIndex("timeStamp")) - 1;
		    cursor.moveToFirst();
		    return time;
		} else {
			return System.currentTimeMillis();
		}
	}
}
