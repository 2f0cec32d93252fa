package com.evdedex.infra.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evdedex.infra.Infra;

/**
 * Broadcasts the SDK's events to the host app: the intent is limited to the app's own package, so
 * only the app's receivers (registered on its Context) get it.
 */
public class LocalBroadcast {

    public static void sendBroadcast(String action, Bundle data) {
        Context context = Infra.instance.getApplicationContext();
        // setPackage keeps delivery inside this app; without it, any app's receiver for the action
        // could get it.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // A null bundle sends the intent without extras.
        if (data != null) {
            intent.putExtras(data);
        }
        context.sendBroadcast(intent);
    }
}
