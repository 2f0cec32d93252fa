/*
 * Parses a link action from its JSON and, when clicked, opens the chosen URI with an ACTION_VIEW
 * intent. The constructor settles the URI once. The click listener it hands out reads that URI
 * together with the context captured from getOnClickListener. The conversation id parameter is not
 * used by the listener.
 */
package com.evdedex.messaging.structuredcontent.model.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a link: {"type":"link","name":...,"uri":...,"android":{"uri":...}}. "uri" is mandatory;
 * an "android" object with its own "uri" overrides it.
 */
public class LinkAction extends BaseAction {

    public static final String TAG = LinkAction.class.getSimpleName();
    private final String mUri;

    public LinkAction(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // getString throws JSONException when "uri" is absent, even if "android" carries one, so
        // {"android":{"uri":"x"}} alone does not make an action.
        String uri = jsonObject.getString(ElementType.URI);
        JSONObject android = jsonObject.optJSONObject(ElementType.ANDROID);
        // The Android URI replaces the general one only when the "android" object exists and has
        // its own "uri" key.
        if (android != null && android.has(ElementType.URI)) {
            uri = android.getString(ElementType.URI);
        }
        mUri = uri;
    }

    public String getUri() {
        return mUri;
    }

    @Override
    public OnActionClickListener getOnClickListener(final Context context, String conversationId) {
        return new OnActionClickListener() {
            @Override
            public void onClick() {
                LPMobileLog.d(TAG, "onClick: opening link " + mUri);
                // Uri.parse does not check the string, so a malformed URI only fails when an
                // activity is looked up to handle it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
                // NEW_TASK lets startActivity work when the captured context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        };
    }

    @Override
    public void accept(ElementVisitor visitor) {

    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(name: " + mName + ", uri: " + mUri + ")";
    }
}
