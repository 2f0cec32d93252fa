package com.evdedex.api.response;

/**
 * callback should trigger when finish generate url.
 */
public interface IOnUrlReady {

    /**
     * callback should trigger when url file has been finish to generate.
     *
     * @param generateURLResponse : the response that contain the info about url file.
     */
    void onUrlReady(BaseGenerateURLResponse generateURLResponse);


    void onUrlError(String reqId);

}
