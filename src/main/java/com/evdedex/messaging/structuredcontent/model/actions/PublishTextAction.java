/*
 * Holds a required "text" value and an optional tooltip read from click metadata. The listener it
 * creates fetches the shared controller from MessagingFactory at click time and sends the text for
 * the given brand.
 */
package com.evdedex.messaging.structuredcontent.model.actions;

import android.content.Context;

import androidx.annotation.Nullable;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends its "text" value as a message when clicked.
 */
public class PublishTextAction extends BaseAction {

    public static final String TAG = PublishTextAction.class.getSimpleName();
    private String mText;
    private String mTooltip;

    public PublishTextAction(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // getString throws JSONException when "text" is absent, so a malformed action fails
        // construction instead of holding null text.
        mText = jsonObject.getString("text");
    }

    /**
     * The metadata of the element's click (may be null) holds this action's tooltip: the first
     * entry with a "tooltip" value.
     */
    public PublishTextAction(JSONObject jsonObject, @Nullable JSONArray metadata) throws JSONException {
        this(jsonObject);
        if (metadata != null) {
            // The scan stops at the first entry that yields a tooltip; non-object entries and
            // objects without the key leave mTooltip null, so a tooltip in the second object is
            // found after the first is passed over.
            for (int i = 0; i < metadata.length() && mTooltip == null; i++) {
                JSONObject entry = metadata.optJSONObject(i);
                if (entry != null) {
                    mTooltip = entry.optString(ElementType.TOOLTIP, null);
                }
            }
        }
    }

    /**
     * @return the tooltip found in the click metadata, or null
     */
    @Nullable
    public String getTooltip() {
        return mTooltip;
    }
    
    @Override
    public OnActionClickListener getOnClickListener(Context context, String brandId) {
        return new OnActionClickListener() {
            @Override
            public void onClick() {
                LPMobileLog.d(TAG, "onClick: sending text: " + mText);
                // brandId is passed as both of the first two arguments, and mText is read when the
                // click happens, not when the listener is built.
                MessagingFactory.getInstance().getController().sendMessage(brandId, brandId, mText);
            }
        };
    }
    @Override
    public void accept(ElementVisitor visitor) {

    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName() + "(\n");

        return builder.toString();
    }
}
