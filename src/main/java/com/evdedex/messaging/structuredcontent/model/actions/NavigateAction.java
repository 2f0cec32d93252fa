/*
 * Parses a navigate action's coordinates from its JSON and, when clicked, opens a geo: URI with an
 * ACTION_VIEW intent. The constructor reads both coordinates once. The listener from
 * getOnClickListener formats them and starts the activity from the captured context. The
 * conversation id parameter is not used by the listener.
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
 * Navigates to a location in a maps app: {"type":"navigate","name":...,"la":...,"lo":...};
 * "la" and "lo" are mandatory.
 */
public class NavigateAction extends BaseAction {

    public static final String TAG = NavigateAction.class.getSimpleName();
    private final double mLatitude;
    private final double mLongitude;

    public NavigateAction(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // getDouble throws JSONException when "la" or "lo" is missing, so no action is built
        // without both coordinates.
        mLatitude = jsonObject.getDouble(ElementType.LA);
        mLongitude = jsonObject.getDouble(ElementType.LO);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public OnActionClickListener getOnClickListener(final Context context, String conversationId) {
        return new OnActionClickListener() {
            @Override
            public void onClick() {
                // The coordinates are joined with Java's double-to-string conversion, for example
                // la 32.1 and lo 34.8 give "32.1,34.8".
                String location = mLatitude + "," + mLongitude;
                LPMobileLog.d(TAG, "onClick: navigating to " + location);
                // The same pair goes into both the path and the q query, so the example becomes
                // "geo:32.1,34.8?q=32.1,34.8".
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location + "?q=" + location));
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
        return getClass().getSimpleName() + "(name: " + mName + ", la: " + mLatitude + ", lo: " + mLongitude + ")";
    }
}
