/*
 * Checks that GaodeOfflineMapManager is one shared object per process that forwards each
 * offline-map event twice. One copy goes to the optional consumer from setOfflineMapCallback, and
 * one goes as the global event "onOfflineMapEvent" to the page it was built with. Each event is a
 * map holding "type" and "data". Host records names and payloads in arrival order. tearDown
 * destroys the manager after every test, because otherwise the page bound in one test would
 * receive the next test's events.
 */
package com.velrotor.amap.map.offlinemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.offlinemap.OfflineMapManager;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GaodeOfflineMapManagerTest {

    /** Plays the uni-app host: records each global event by name. */
    static class Host extends AbsSDKInstance {
        /**
         * Kept in step with events: index i of both lists comes from the same
         * fireGlobalEventCallback call.
         */
        final List<String> names = new ArrayList<>();
        final List<Map<String, Object>> events = new ArrayList<>();

        Host() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
            names.add(eventName);
            events.add(params);
        }
    }

    /**
     * Collects what the offline-map callback receives, so it can be compared item by item with
     * what the host got.
     */
    private final List<Object> callbackData = new ArrayList<>();

    @After
    public void tearDown() {
        GaodeOfflineMapManager.destroy();
    }

    @Test
    public void managerIsBuiltOnceAndAnewAfterDestroy() {
        Host first = new Host();
        Host second = new Host();
        GaodeOfflineMapManager manager = GaodeOfflineMapManager.getInstance(first);
        OfflineMapManager amap = manager.getOfflineMapManager();
        assertNotNull(amap);

        // A later call, even with another instance, keeps the manager and its instance.
        assertSame(amap, GaodeOfflineMapManager.getInstance(second).getOfflineMapManager());
        // Calling the listener method directly fires an event without the SDK; only first, the
        // page the manager was built with, gets it.
        manager.onVerifyComplete();
        assertEquals(1, first.events.size());
        assertTrue(second.events.isEmpty());

        GaodeOfflineMapManager.destroy();
        // destroy drops the SDK manager from the old reference too, so the old object is left
        // without one.
        assertNull(manager.getOfflineMapManager());
        OfflineMapManager fresh = GaodeOfflineMapManager.getInstance(second).getOfflineMapManager();
        assertNotNull(fresh);
        assertNotSame(amap, fresh);
        // The old reference now fires into second, so the page binding follows the latest
        // getInstance after destroy rather than the object it was called on.
        manager.onVerifyComplete();
        assertEquals(1, second.events.size());
    }

    @Test
    public void everyEventReachesCallbackAndGlobalEvent() {
        Host host = new Host();
        GaodeOfflineMapManager manager = GaodeOfflineMapManager.getInstance(host);
        manager.setOfflineMapCallback(callbackData::add);

        // The three listener methods are called directly. Their events arrive at once, while the
        // SDK's remove answer only comes later on the looper.
        manager.onDownload(0, 42, "北京市");
        manager.onCheckUpdate(true, "上海市");
        manager.onVerifyComplete();
        // The SDK answers a city that is not downloaded with onRemove(false, …) on its own.
        manager.getOfflineMapManager().remove("不存在市");
        // Idles in 50 ms slices, up to 100 of them (five seconds of fake time), and stops as soon
        // as the fourth event has arrived.
        for (int i = 0; i < 100 && host.events.size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        assertEquals(4, host.events.size());
        // List equality shows that the callback and the global event carry equal payloads in the
        // same order.
        assertEquals(host.events, callbackData);
        assertTrue(host.names.stream().allMatch("onOfflineMapEvent"::equals));
        assertEvent(host.events.get(0), "onDownload", "{\"completeCode\":42,\"name\":\"北京市\",\"status\":0}");
        assertEvent(host.events.get(1), "onCheckUpdate", "{\"hasNew\":true,\"name\":\"上海市\"}");
        assertEquals("onVerifyComplete", host.events.get(2).get("type"));
        assertNull(host.events.get(2).get("data"));
        JSONObject removed = (JSONObject) host.events.get(3).get("data");
        assertEquals("onRemove", host.events.get(3).get("type"));
        assertEquals(false, removed.get("success"));
        assertEquals("不存在市", removed.get("name"));
        // Only the key is checked, since the describe text is whatever the SDK reports.
        assertTrue(removed.containsKey("describe"));
    }

    @Test
    public void destroyClearsCallback() {
        GaodeOfflineMapManager manager = GaodeOfflineMapManager.getInstance(new Host());
        manager.setOfflineMapCallback(callbackData::add);
        GaodeOfflineMapManager.destroy();

        Host next = new Host();
        // After destroy and a rebuild, no callback is set: the host still gets the event but the
        // earlier consumer does not.
        GaodeOfflineMapManager.getInstance(next).onCheckUpdate(false, "x");
        assertTrue(callbackData.isEmpty());
        assertEquals(1, next.events.size());
    }

    /**
     * The expected JSON is parsed and compared as a map, so key order and spacing in the string do
     * not matter.
     */
    private static void assertEvent(Map<String, Object> event, String type, String data) {
        assertEquals(type, event.get("type"));
        assertEquals(JSONObject.parseObject(data), event.get("data"));
    }
}
