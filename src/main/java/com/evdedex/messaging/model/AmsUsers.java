package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evdedex.infra.database.BaseDBRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repository over the "users" table. It knows the consumer id of each brand; when a brand's
 * consumer changes (step-up from an unauthenticated to an authenticated consumer), the previous
 * id is kept as {@link #stepUpConsumerId}.
 */
public class AmsUsers extends BaseDBRepository {

    /**
     * Cache of brand id to consumer id. ConcurrentHashMap rejects null keys and values, so a null
     * brand id or consumer id throws on put.
     */
    private final Map<String, String> mConsumerIds = new ConcurrentHashMap<>();

    /**
     * The consumer id the brand had before its consumer changed, or null.
     */
    public volatile String stepUpConsumerId;

    public AmsUsers() {
        super("users");
    }

    /**
     * Stores the brand's consumer id; a different id already known for the brand becomes the
     * step-up consumer id.
     */
    public void setConsumerId(String brandId, String consumerId) {
        // Read before the put below, so the id compared is still the old one.
        String previous = getConsumerId(brandId);
        if (!TextUtils.isEmpty(previous) && !TextUtils.equals(previous, consumerId)) {
            stepUpConsumerId = previous;
        }
        mConsumerIds.put(brandId, consumerId);
        ContentValues values = new ContentValues();
        values.put("originatorId", consumerId);
        values.put("brandId", brandId);
        // The row is written anew so the newest row of the brand is its current consumer.
        getDB().removeAll("originatorId=?", new String[]{consumerId});
        getDB().insert(values);
    }

    /**
     * The brand's consumer id: the one stored last, also after a restart; null when none is known.
     */
    public String getConsumerId(String brandId) {
        String consumerId = mConsumerIds.get(brandId);
        if (consumerId == null) {
            // Only the newest row of the brand, by _id, is read.
            Cursor cursor = getDB().query(new String[]{"originatorId"}, "brandId=?", new String[]{brandId}, null, null, "_id desc", "1");
            try {
                if (cursor.moveToFirst()) {
                    consumerId = cursor.getString(0);
                    // A database hit is cached; a miss is not, so the next call queries again.
                    mConsumerIds.put(brandId, consumerId);
                }
            } finally {
                cursor.close();
            }
        }
        return consumerId;
    }
}
