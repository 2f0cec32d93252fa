/*
 * Wraps a metadata JSON array that PublishEvent writes as top-level metadata when one is present.
 */
package com.evdedex.api.response.model;

import org.json.JSONArray;

public class DeliveryStatusUpdateInfo {
    private JSONArray mMetadata;

    public DeliveryStatusUpdateInfo(JSONArray metadata){
        mMetadata = metadata;
    }

    public JSONArray getMetadata() {
        return mMetadata;
    }

}
