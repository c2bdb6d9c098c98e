package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback, which the runtime hands to the plug-in. It holds
 * only the member the plug-in calls.
 */
public interface UniJSCallback {

    /** Hands data to the JS function and keeps the callback usable for later calls. */
    void invokeAndKeepAlive(Object data);
}
