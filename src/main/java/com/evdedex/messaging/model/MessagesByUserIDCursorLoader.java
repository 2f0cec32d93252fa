/*
 * Cursor loader keyed by a user ID, carrying the same self-notifying change observer as the other
 * message loaders; its background load yields a null cursor.
 */
package com.evdedex.messaging.model;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import androidx.loader.content.CursorLoader;

public class MessagesByUserIDCursorLoader extends CursorLoader {
	
	public static final String URI = MessagesByUserIDCursorLoader.class.getSimpleName();
	private String mUserID;
	
	private ContentObserver obs = new ContentObserver(new Handler()) {
		public boolean deliverSelfNotifications() {
			return true;
		}

		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	public MessagesByUserIDCursorLoader(Context context,String userId) {
		super(context);
		mUserID = userId;
	}

	@Override
	public Cursor loadInBackground() {
		return null;
	}
}
