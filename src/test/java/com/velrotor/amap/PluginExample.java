/*
 * Runs the plug-in's offline-map manager, its smooth-moving marker and the app's WeChat entry
 * activity once under Robolectric, and prints what each produces instead of asserting it. An
 * anonymous AbsSDKInstance prints every global event it receives. The offline manager is bound to
 * that page and asked to remove a city, and the main looper is then idled so the SDK's answer gets
 * through. The mover then runs a three-point route, and the activity is launched by explicit
 * component name. destroy at the end drops the singleton, so a later test in the same JVM builds
 * its own manager.
 */
package com.velrotor.amap;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.velrotor.amap.map.offlinemap.GaodeOfflineMapManager;
import com.velrotor.amap.map.overlay.marker.AMapMoveMarker;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import uni.UNI8EB808A.wxapi.WXEntryActivity;

/**
 * The example: plays the uni-app host and the plug-in's JS-facing module, which are not in this
 * code. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() {
        AbsSDKInstance page = new AbsSDKInstance(RuntimeEnvironment.getApplication()) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                System.out.println("global event " + eventName + ": " + params);
            }
        };
        // The manager binds to the first page handed to getInstance and keeps it until destroy, so
        // this page receives every offline event below.
        GaodeOfflineMapManager offline = GaodeOfflineMapManager.getInstance(page);
        offline.setOfflineMapCallback(data -> System.out.println("callback: " + data));
        // The city is not downloaded, so the SDK answers on its own with onRemove(false, …) posted
        // to the main looper; nothing prints until the looper runs.
        offline.getOfflineMapManager().remove("不存在市");
        // Advances the paused main looper by one second of fake time and runs what falls due,
        // which delivers the queued SDK answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        LatLng start = new LatLng(30, 120);
        Marker marker = new Marker(null, new MarkerOptions().position(start), "car");
        Polyline trail = new Polyline(null, new PolylineOptions(), "trail");
        AMapMoveMarker mover = new AMapMoveMarker(marker);
        mover.setPolyline(trail);
        mover.setFollowPolyline(new Polyline(null, new PolylineOptions(), "follow"));
        mover.setFollowPoint(new LatLng(29.999, 119.999));
        mover.stepListener = (m, index) -> System.out.println("step " + index + " at " + m.getPosition());
        // Two seconds over A→B→C gives 63 frames of 32 ms, so a step line prints as index 1 and
        // index 2 are reached.
        mover.setPoints(Arrays.asList(start, new LatLng(30.001, 120), new LatLng(30.001, 120.001)), 2);
        mover.startSmoothMove();
        // Three seconds is past the two-second route, so the end line shows the last point and a
        // full trail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("end " + marker.getPosition() + ", heading " + marker.getRotateAngle()
                + ", trail " + trail.getPoints().size() + " points");

        Intent intent = new Intent().setComponent(
                new ComponentName("uni.UNI8EB808A", "uni.UNI8EB808A.wxapi.WXEntryActivity"));
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        System.out.println("started " + activity.getComponentName().flattenToShortString());

        GaodeOfflineMapManager.destroy();
    }
}
