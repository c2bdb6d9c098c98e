/*
 * Connects the AMap offline map manager to a uni-app page. A single shared object creates the
 * SDK's OfflineMapManager on first use and registers itself as both its download listener and its
 * loaded listener. Each SDK callback is turned into a map holding the event type and its data.
 * That map goes to an optional kept-alive JS callback and also to the global "onOfflineMapEvent"
 * event. After destroy releases the SDK manager, the next getInstance call creates a new one.
 */
package com.velrotor.amap.map.offlinemap;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.offlinemap.OfflineMapManager;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 高德离线地图管理
 */
public class GaodeOfflineMapManager implements OfflineMapManager.OfflineMapDownloadListener, OfflineMapManager.OfflineLoadedListener {

    private static GaodeOfflineMapManager instance;

    /**
     * 离线地图管理类
     */
    private OfflineMapManager mOfflineMapManager = null;

    /**
     * 离线地图状态回调
     */
    private UniJSCallback mOfflineMapCallback = null;

    /**
     * uni实例
     */
    private AbsSDKInstance mUniSDKInstance = null;

    private GaodeOfflineMapManager() {}

    /**
     * Runs init on every lookup, so callers may pass any instance. Once a manager exists, init
     * does nothing, so the page instance bound first stays bound until destroy.
     */
    public static GaodeOfflineMapManager getInstance(AbsSDKInstance sdkInstance){
        if(instance == null){
            synchronized (GaodeOfflineMapManager.class) {
                if(instance == null){
                    instance = new GaodeOfflineMapManager();
                }
            }
        }
        instance.init(sdkInstance);
        return instance;
    }

    public void init(AbsSDKInstance sdkInstance) {
        // A non-null instance is needed because it supplies the Context. If the SDK constructor
        // throws, the error is only printed and the manager stays null, so the next init call
        // tries again.
        if (mOfflineMapManager == null && sdkInstance != null) {
            mUniSDKInstance = sdkInstance;

            try {
                mOfflineMapManager = new OfflineMapManager(sdkInstance.getContext(), this);
                // This adds onVerifyComplete on top of the download listener given to the
                // constructor.
                mOfflineMapManager.setOnOfflineLoadedListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The shared object itself survives this call. The JS callback is dropped as well, so
     * setOfflineMapCallback has to be called again after the next getInstance.
     */
    public static void destroy(){
        if(instance != null && instance.mOfflineMapManager != null){
            instance.mOfflineMapManager.destroy();
            instance.mOfflineMapManager = null;
            instance.mUniSDKInstance = null;
            instance.mOfflineMapCallback = null;
        }
    }

    private void onKeepAliveCallback(String event, Object params) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", event);
        map.put("data", params);

        // invokeAndKeepAlive keeps the JS callback usable for later events. The same map is also
        // sent as a global event, so global listeners get every event even when no callback is
        // set.
        if (mOfflineMapCallback != null) {
            mOfflineMapCallback.invokeAndKeepAlive(map);
        }

        if (mUniSDKInstance != null) {
            mUniSDKInstance.fireGlobalEventCallback("onOfflineMapEvent", map);
        }
    }

    @Override
    public void onDownload(int status, int completeCode, String name) {
        JSONObject params = new JSONObject();
        params.put("status", status);
        params.put("completeCode", completeCode);
        params.put("name", name);
        onKeepAliveCallback("onDownload", params);
    }

    @Override
    public void onCheckUpdate(boolean hasNew, String name) {
        JSONObject params = new JSONObject();
        params.put("hasNew", hasNew);
        params.put("name", name);
        onKeepAliveCallback("onCheckUpdate", params);
    }

    @Override
    public void onRemove(boolean success, String name, String describe) {
        JSONObject params = new JSONObject();
        params.put("success", success);
        params.put("name", name);
        params.put("describe", describe);
        onKeepAliveCallback("onRemove", params);
    }

    @Override
    public void onVerifyComplete() {
        // This event has no payload, so "data" is null in the map.
        onKeepAliveCallback("onVerifyComplete", null);
    }

    public OfflineMapManager getOfflineMapManager() {
        return mOfflineMapManager;
    }

    /**
     * Replaces any earlier callback, so only one callback receives events at a time.
     */
    public void setOfflineMapCallback(UniJSCallback mOfflineMapCallback) {
        this.mOfflineMapCallback = mOfflineMapCallback;
    }
}
