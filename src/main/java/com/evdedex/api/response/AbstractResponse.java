package com.evdedex.api.response;

import org.json.JSONObject;

/**
 * Base of the frames received over the messaging socket: a reply
 * {"kind":"resp","reqId":requestId,"code":200,"type":"...Response","body":{...}} carries back the id
 * of the request it answers; a notification {"kind":"notification","type":...,"body":{...}} has none.
 *
 * @param <T> the type of the parsed body
 */
public abstract class AbstractResponse<T> {

    public static final String KIND = "kind";
    public static final String REQUEST_ID = "reqId";
    public static final String CODE = "code";
    public static final String BODY = "body";

    /** the id of the request this frame answers; -1 for a notification */
    public long requestId;

    /** the status code of a reply (HTTP-like: 200..201 success); 0 when the frame has none */
    public int code;

    public AbstractResponse(JSONObject jsonObject) {
        // A notification has no reqId, so the -1 fallback marks it; a reqId that is not a number
        // also reads as -1.
        requestId = jsonObject.optLong(REQUEST_ID, -1);
        code = jsonObject.optInt(CODE);
    }

    /**
     * @return the parsed body
     */
    public abstract T getBody();
}
