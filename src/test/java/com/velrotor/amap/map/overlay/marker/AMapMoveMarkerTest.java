/*
 * Drives AMapMoveMarker on Robolectric's paused main looper, where each idle advances fake time
 * and runs the frames the mover has posted. A→B runs 0.001 degrees north and B→C 0.001 degrees
 * east, and F lies off the route as a follow point. The instance initializer gives every test a
 * fresh marker, trail, follow line and mover. The step listener records the path index reported as
 * each point is reached. Timings assume 32 ms frames, so a 2-second route gives 63 frames.
 */
package com.velrotor.amap.map.overlay.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AMapMoveMarkerTest {

    private static final LatLng A = new LatLng(30, 120);
    private static final LatLng B = new LatLng(30.001, 120);
    private static final LatLng C = new LatLng(30.001, 120.001);
    private static final LatLng F = new LatLng(29.9, 119.9);

    private final Marker marker = new Marker(null, new MarkerOptions().position(A), "marker");
    private final Polyline trail = new Polyline(null, new PolylineOptions(), "trail");
    private final Polyline follow = new Polyline(null, new PolylineOptions(), "follow");
    private final List<Integer> steps = new ArrayList<>();
    private final AMapMoveMarker mover = new AMapMoveMarker(marker);

    {
        mover.setPolyline(trail);
        mover.setFollowPolyline(follow);
        mover.stepListener = (m, index) -> steps.add(index);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    private void move(List<LatLng> points, int seconds) {
        mover.setPoints(points, seconds);
        mover.startSmoothMove();
        // idle(0) runs only what is due now, so a start applies its first frame and heading before
        // the test looks.
        idle(0);
    }

    private void seek(int percent) {
        mover.setMoveProgress(percent);
        mover.startSmoothMove();
        idle(0);
    }

    @Test
    public void movesAlongPathEvery32msUntilStopped() {
        mover.setFollowPoint(F);
        move(Arrays.asList(A, B, C), 2);
        assertAt(A, marker.getPosition());
        // The next frame is due at 32 ms, so after 31 ms the marker has not moved.
        idle(31);
        assertAt(A, marker.getPosition());
        // Brings the total to 320 ms, which is ten frames: the trail holds the start plus one
        // point per frame. Heading 0 means moving north.
        idle(32 * 10 - 31);
        assertEquals(11, trail.getPoints().size());
        assertEquals(0f, marker.getRotateAngle(), 0f);

        idle(2100);
        assertAt(C, marker.getPosition());
        // The last leg B→C runs east, which the mover reports as -90.
        assertEquals(-90f, marker.getRotateAngle(), 0f);
        // Two segments over 63 frames: 32 nodes each, then the end point.
        List<LatLng> points = trail.getPoints();
        assertEquals(65, points.size());
        assertAt(A, points.get(0));
        assertAt(B, points.get(32));
        assertAt(C, points.get(64));
        // The follow line runs from the follow point to where the marker ended.
        assertEquals(Arrays.asList(F, C), follow.getPoints());
        assertEquals(Arrays.asList(1, 2), steps);

        // A new move restarts from C. stopMove after ten frames freezes the marker, and three more
        // seconds of idling must not shift it.
        move(Arrays.asList(C, A), 2);
        idle(320);
        mover.stopMove();
        LatLng stopped = marker.getPosition();
        idle(3000);
        assertEquals(stopped, marker.getPosition());
    }

    @Test
    public void setPointMovesOnFromMarkerKeepingTrail() {
        move(Arrays.asList(A, B), 1);
        idle(2000);
        // setPoint starts from the marker's current spot, B, and appends to the existing trail
        // instead of clearing it. Each one-leg move reports index 1, hence [1, 1].
        mover.setPoint(C, 1);
        mover.startSmoothMove();
        idle(2000);
        assertAt(C, marker.getPosition());
        List<LatLng> points = trail.getPoints();
        assertAt(A, points.get(0));
        assertAt(C, points.get(points.size() - 1));
        assertTrue(points.contains(B));
        assertEquals(Arrays.asList(1, 1), steps);
    }

    @Test
    public void setPathPointsStepsByMillionthsAndKeepsLastStep() {
        mover.setPathPoints(Arrays.asList(A, B), 300);
        mover.startSmoothMove();
        idle(1000);
        // 0.001 degrees in steps of at most 0.0003: four nodes, then the end point.
        assertEquals(5, trail.getPoints().size());
        // Each step is 300 millionths of a degree at most, and 0.001 needs four steps, so each
        // step is 0.00025 degrees.
        assertEquals(30.00025, trail.getPoints().get(1).latitude, 1e-9);

        // A step of 0 reuses the previous 300, so B→A again gives five points. The trail is
        // rebuilt for the new path rather than extended.
        mover.setPathPoints(Arrays.asList(B, A), 0);
        mover.startSmoothMove();
        idle(1000);
        assertEquals(5, trail.getPoints().size());
        assertAt(A, marker.getPosition());
    }

    @Test
    public void setMoveProgressSeeksAndRebuildsTrail() {
        mover.setPoints(Arrays.asList(A, B, C), 2);
        // Fifty percent of 63 frames lands on node 32, which is B. The trail is rebuilt as nodes 0
        // to 32 (33 points), and index 1 is reported as reached.
        seek(50);
        assertAt(B, marker.getPosition());
        assertEquals(33, trail.getPoints().size());
        assertEquals(Arrays.asList(1), steps);
        idle(2000);
        assertAt(C, marker.getPosition());
        assertEquals(65, trail.getPoints().size());
    }

    @Test
    public void setMoveProgressClampsAndNeedsTwoNodes() {
        mover.setPoints(Arrays.asList(A, B, C), 2);
        // 150 is clamped to 100, which ends at C and reports only index 2, not the index 1 skipped
        // over.
        seek(150);
        assertAt(C, marker.getPosition());
        assertEquals(Arrays.asList(2), steps);

        seek(-10);
        assertAt(A, marker.getPosition());

        // A single-point path cannot be seeked, so the marker stays at A, where the previous seek
        // left it.
        mover.setPoints(Arrays.asList(B), 2);
        seek(50);
        assertAt(A, marker.getPosition());
    }

    @Test
    public void setFollowPointJoinsMarkerAtOnce() {
        mover.setFollowPoint(F);
        // setFollowPoint draws the follow line from F to the marker's current position
        // immediately, with no move running.
        assertEquals(Arrays.asList(F, A), follow.getPoints());
    }

    @Test
    public void headingFollowsSegmentUnlessRotateDisabled() {
        LatLng[] to = {new LatLng(31, 120), new LatLng(29, 120), new LatLng(30, 121), new LatLng(30, 119),
                new LatLng(29, 119)};
        // North 0, south 180, east -90, west 90, and south-west 135; each is read after the first
        // frame.
        float[] heading = {0, 180, -90, 90, 135};
        for (int i = 0; i < to.length; i++) {
            move(Arrays.asList(A, to[i]), 1);
            assertEquals(heading[i], marker.getRotateAngle(), 1e-4);
        }
        // With rotation off, the heading stays at 135 from the last move even though this route
        // runs north.
        mover.enableRotate = false;
        move(Arrays.asList(A, new LatLng(31, 120)), 1);
        idle(1000);
        assertEquals(135, marker.getRotateAngle(), 1e-4);
    }

    @Test
    public void zeroLengthSegmentIsSkipped() {
        // The repeated B gives a zero-length segment. It must be skipped without NaN points, and
        // its index 1 is never reported, leaving [2, 3].
        move(Arrays.asList(A, B, B, C), 2);
        idle(3000);
        assertAt(C, marker.getPosition());
        for (LatLng p : trail.getPoints()) {
            assertTrue(!Double.isNaN(p.latitude) && !Double.isNaN(p.longitude));
        }
        assertEquals(Arrays.asList(2, 3), steps);
    }
}
