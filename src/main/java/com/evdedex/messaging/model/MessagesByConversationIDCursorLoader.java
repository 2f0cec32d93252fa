/*
 * Loads the messages of a single conversation in the background from the messaging controller and
 * returns that cursor as it is. Before returning, it ties the cursor to a content URI built from
 * the class name and conversation ID and registers a shared observer. A change on that URI then
 * calls onContentChanged, so a started loader reloads.
 */
package com.evdedex.messaging.model;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import androidx.loader.content.CursorLoader;

import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;

public class MessagesByConversationIDCursorLoader extends CursorLoader {
	
	public static final String URI = MessagesByConversationIDCursorLoader.class.getSimpleName();
	private String mConversationID;
	
	private ContentObserver obs = new ContentObserver(new Handler()) {
		public boolean deliverSelfNotifications() {
			return true;
		}

		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	public MessagesByConversationIDCursorLoader(Context context,String conversationId) {
		super(context);
		mConversationID = conversationId;
	}

	@Override
	public Cursor loadInBackground() {

		Messaging controller = MessagingFactory.getInstance().getController();
		
		Cursor cursor = controller.amsMessages.messagesByConversationID(mConversationID,-1);

		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), AmsMessages.getContentURI(URI + mConversationID));
			cursor.registerContentObserver(obs);
		}
		
		return cursor;
	}
}
