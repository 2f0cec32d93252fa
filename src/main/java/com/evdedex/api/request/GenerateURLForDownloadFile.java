package com.evdedex.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that asks for a download URL for a file at a relative path.
 */
public class GenerateURLForDownloadFile extends BaseGenerateURL {

    public static final String GENERATE_URL_FOR_DOWNLOAD_FILE_TYPE = "ms.GenerateURLForDownloadFile";

    public static final String RELATIVE_PATH = "relativePath";

    String mRelativePath;

    /**
     * an instance of this class is needed for generating a url.
     *
     * @param relativePath the path that the url will be loaded from.
     */
    public GenerateURLForDownloadFile(String relativePath) {

        mRelativePath = relativePath;
    }

    @Override
    protected String getMessageType() {
        return GENERATE_URL_FOR_DOWNLOAD_FILE_TYPE;
    }

    @Override
    protected void toJson(JSONObject jsonObject) throws JSONException {
        JSONObject body = new JSONObject();
        body.put(RELATIVE_PATH, mRelativePath);
        jsonObject.put("body", body);
    }
}
