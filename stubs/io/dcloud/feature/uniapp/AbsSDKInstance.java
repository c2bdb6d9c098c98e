package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the uni-app runtime's page instance, which the runtime hands to the plug-in. It
 * holds only the members the plug-in calls; the host (here the caller) delivers global events.
 */
public abstract class AbsSDKInstance {

    private final Context mContext;

    public AbsSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** Delivers a global event to the page's JS. */
    public abstract void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
