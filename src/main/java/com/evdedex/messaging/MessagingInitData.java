package com.evdedex.messaging;

import com.evdedex.infra.sdkstatemachine.init.InfraInitData;

/**
 * MessagingInitData class keeps the messaging details required for initialization.
 */
public class MessagingInitData extends InfraInitData {

    /**
     * Fixed at construction; appId has no setter either, so both values stay as passed.
     */
    private final String brandId;
    private String appId;


    /**
     * Constructor
     *
     * @param sdkVersion - The Messaging version.
     * @param appId      - The app id.
     * @param brandId    - The brandId.
     */
    public MessagingInitData(String sdkVersion, String appId, String brandId) {
        // The SDK version is handed to InfraInitData, so this class holds only the app and brand
        // ids.
        super(sdkVersion);
        this.appId = appId;
        this.brandId = brandId;
    }

    public String getAppId() {
        return appId;
    }

    public String getBrandId() {
        return brandId;
    }


}
