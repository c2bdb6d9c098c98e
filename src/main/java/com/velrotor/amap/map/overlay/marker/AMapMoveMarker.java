/*
 * Animates a map marker along a path. Each segment is split into equal steps of mStepDistance
 * degrees, and the marker moves one step every 32 ms on the main thread. setPoint, setPoints and
 * setPathPoints each stop any running move, clear the step list and rebuild it through
 * calculateMovePoints and calculateMoveNodes. startSmoothMove then posts this Runnable, which
 * reschedules itself until it reaches the last step. Each frame can also extend a trail polyline,
 * redraw a line from a fixed point to the marker, and tell the step listener when an original path
 * vertex is reached.
 */
package com.velrotor.amap.map.overlay.marker;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class AMapMoveMarker implements Runnable {

    private Marker mMarker;

    /**
     * 控制流畅值的距离(获取更精细的数值使滑动更平滑)
     */
    private double mStepDistance = 0.00005;// 0.00005

    /**
     * 包装了经纬度和旋转角度的对象的集合，转化自坐标串
     */
    private List<GDSportNode> mSportNodes = null;
    /**
     * 运动轨迹的路径
     */
    private Polyline mPolyline = null;
    /**
     * 当前的运动轨迹坐标集合
     */
    private List<LatLng> mPolylinePoints = null;
    /**
     * 固定坐标点和小车连成线
     */
    private Polyline mFollowPolyline = null;
    /**
     * 与小车连线的固定坐标点
     */
    private LatLng mFollowPoint = null;
    /**
     * 主线程handler
     */
    private Handler mHandler = null;
    /**
     * 时间间隔
     */
    private static final int TIME_INTERVAL = 32;
    /**
     * 当前在第几个点上
     */
    private int mCurrentIndex = 0;
    /**
     * When false, the marker keeps its current rotation for the whole move.
     */
    public boolean enableRotate = true;


    public AMapMoveMarker(Marker marker){
        mMarker = marker;
        mSportNodes = new ArrayList<GDSportNode>();
        mPolylinePoints = new ArrayList<LatLng>();
        // The Handler is bound to the main looper, so run always executes on the UI thread,
        // whichever thread built this object.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setFollowPoint(LatLng followPoint){
        mFollowPoint = followPoint;

        // The line is drawn at once only if a follow polyline is already set; otherwise it first
        // appears on the next frame of run.
        if(null != mFollowPolyline && null != mFollowPoint && null != mMarker){
            List<LatLng> followPoints = new ArrayList<LatLng>();
            followPoints.add(mFollowPoint);
            followPoints.add(mMarker.getPosition());
            mFollowPolyline.setPoints(followPoints);
        }
    }

    /**
     * Moves the marker from its current position to endPoint. Unlike setPoints, it keeps
     * mPolylinePoints, so the trail grows across calls. With a null marker or endPoint nothing
     * changes and a running move continues.
     */
    public void setPoint(LatLng endPoint, int duration){
        List<LatLng> points = new ArrayList<LatLng>();
        if(null != mMarker && null != endPoint){
            points.add(mMarker.getPosition());
            points.add(endPoint);
        }
        if(points.size() >= 2){
            stopMove();
            mSportNodes.clear();
            mCurrentIndex = 0;
            calculateMovePoints(points, duration);
        }
    }

    public void setPoints(List<LatLng> points, int duration){
        stopMove();
        mSportNodes.clear();
        mPolylinePoints.clear();
        mCurrentIndex = 0;
        // A null or one-point list leaves no steps, so a later startSmoothMove ends on its first
        // frame.
        if (null != points && points.size() >= 2){
            calculateMovePoints(points, duration);
        }
    }

    public void setPathPoints(List<LatLng> points, int duration) {
        stopMove();
        mSportNodes.clear();
        mPolylinePoints.clear();
        mCurrentIndex = 0;
        if (null != points && points.size() >=2) {
            // Here duration sets the step size directly, e.g. 50 gives 0.00005. mStepDistance is
            // never reset, so later calls with duration <= 0 reuse the last value.
            if (duration>0) mStepDistance = duration/1000000f;
            // Passing -1 stops calculateMovePoints from recomputing mStepDistance from a duration.
            calculateMovePoints(points,-1);
        }
    }

    /**
     * Resumes from mCurrentIndex, which setMoveProgress may have changed; the move is not rewound.
     */
    public void startSmoothMove() {
        stopMove();
        mHandler.post(this);
    }

    /**
     * mCurrentIndex is kept, so a later startSmoothMove continues from the same step.
     */
    public void stopMove() {
        mHandler.removeCallbacks(this);
    }

    public void setMoveProgress(int progress){
        if(mSportNodes.size() > 1){
            progress = Math.max(Math.min(progress, 100), 0);
            // Maps 0 to 100 percent onto the step list and truncates the result. Example: with 101
            // steps, 50 gives index 0.5 * 100 = 50.
            mCurrentIndex = (int)((progress / 100.f) * (mSportNodes.size() -1));
        }else{
            mCurrentIndex = 0;
        }

        // The trail is rebuilt from the steps before the new index, so the polyline matches the
        // marker when run resumes.
        mPolylinePoints.clear();
        for(int i = 0; i < mCurrentIndex; i++){
            mPolylinePoints.add(mSportNodes.get(i).latLng);
        }
    }

    @Override
    public void run() {
        // Once mCurrentIndex is past the end, no further frame is posted.
        if (mCurrentIndex < mSportNodes.size()) {
            GDSportNode sportNode = mSportNodes.get(mCurrentIndex);
            mMarker.setPosition(sportNode.latLng);
            if(enableRotate){
                mMarker.setRotateAngle(sportNode.rotate);
            }

            if(null != mPolyline){
                mPolylinePoints.add(sportNode.latLng);
                // A polyline needs two points, so the first frame after a reset only records its
                // point.
                if(mPolylinePoints.size() >= 2){
                    mPolyline.setPoints(mPolylinePoints);
                }
            }

            if(null != mFollowPolyline && null != mFollowPoint){
                List<LatLng> followPoints = new ArrayList<LatLng>();
                followPoints.add(mFollowPoint);
                followPoints.add(sportNode.latLng);
                mFollowPolyline.setPoints(followPoints);
            }


            // Only the first step of each original segment and the final node carry an index of 0
            // or more, so this fires once per path vertex. Vertex 0 is skipped by the > 0 test.
            if(sportNode.index > 0 && stepListener != null){
                stepListener.onMoveMarkerStep(mMarker, sportNode.index);
            }
            mCurrentIndex++;
            // Reschedules itself; the loop ends when the list runs out or stopMove removes it.
            mHandler.postDelayed(AMapMoveMarker.this, TIME_INTERVAL);
        } else {
            mHandler.removeCallbacks(AMapMoveMarker.this);
        }
    }

    /**
     * 计算两个经纬度之间的距离
     * @param point1
     *            第一个坐标
     * @param point2
     *            第二个坐标
     * @return 距离值
     */
    private double calculateDistance(LatLng point1, LatLng point2) {
        double distance = 0;
        if(point1 != null && point2 != null){
            // This is planar distance in degrees, not meters. mStepDistance uses the same units.
            distance = Math.sqrt((point1.latitude - point2.latitude)
                    * (point1.latitude - point2.latitude)
                    + (point1.longitude - point2.longitude)
                    * (point1.longitude - point2.longitude));
        }
        return distance;
    }

    private void calculateMovePoints(List<LatLng> points , int duration){
        // Makes one node per input point. Each node except the last holds its segment's heading
        // and length; the last copies the heading of the final segment.
        List<GDSportNode> originList = new ArrayList<GDSportNode>();//原始的坐标
        double totalDistance = 0;
        for(int i = 0; i < points.size() - 1; i++){
            LatLng startPoint = points.get(i);
            LatLng endPoint = points.get(i + 1);
            float rotate = (float)getAngle(startPoint, endPoint);
            float distance = (float)calculateDistance(startPoint, endPoint);
            totalDistance += distance;
            originList.add(new GDSportNode(startPoint, rotate, distance));
            if(i == points.size() - 2){
                originList.add(new GDSportNode(endPoint, rotate));
            }
        }

        // If every point is the same, totalDistance is 0 and no steps are added.
        if(totalDistance > 0 && originList.size() > 0){
            if (duration>0) {
                // Spreads the path over ceil(duration*1000/32) frames, so duration is taken in
                // seconds. Example: duration 2 gives 1999/32+1 = 63 frames, and
                // mStepDistance = totalDistance/63.
                mStepDistance = totalDistance / ((duration*1000 - 1) / TIME_INTERVAL + 1);
            }
            calculateMoveNodes(originList);
        }
    }

    private void calculateMoveNodes(List<GDSportNode> originList){
        for(int i = 0; i < originList.size() -1; i++){
            GDSportNode startNode = originList.get(i);
            GDSportNode endNode = originList.get(i + 1);
            // count = ceil(length / step), so a segment of nonzero length gets at least one step,
            // and every step stops short of the next vertex, which begins the following segment.
            // Example: length 0.00012 with step 0.00005 gives 3 steps, at 0, 1/3 and 2/3 of the
            // way. A zero-length segment gives count 0 and adds no steps.
            int count = (int)Math.ceil(startNode.distance / mStepDistance);
            double latitude = (endNode.latLng.latitude - startNode.latLng.latitude) / count;
            double longitude = (endNode.latLng.longitude - startNode.latLng.longitude) / count;
            for(int j = 0; j < count; j++){
                LatLng nextLatLng = new LatLng(startNode.latLng.latitude + j * latitude, startNode.latLng.longitude + j * longitude);
                GDSportNode sportNode = new GDSportNode(nextLatLng, startNode.rotate);
                if(j == 0){
                    sportNode.index = i;
                }
                mSportNodes.add(sportNode);
            }
            // The final vertex is added unchanged, so the marker ends exactly on it.
            if(i == originList.size() -2){
                endNode.index = i  + 1;
                mSportNodes.add(endNode);
            }
        }
    }

    /**
     * index stays -1 except on nodes that mark a path vertex; distance is set only on nodes built
     * from input segments.
     */
    static class GDSportNode{
        public LatLng latLng;
        public float rotate;
        public float distance;
        public int index = -1;

        public GDSportNode(){};
        public GDSportNode(LatLng latLng, float rotate){
            this.latLng = latLng;
            this.rotate = rotate;
        }

        public GDSportNode(LatLng latLng, float rotate, float distance){
            this.latLng = latLng;
            this.rotate = rotate;
            this.distance = distance;
        }
    }


    /**
     * Gives the heading for setRotateAngle: north 0, west 90, south 180, east -90. Example: from
     * (0,0) to (1,1) the slope is 1, atan gives 45 degrees and deltAngle is 0, so the result is 45
     * - 90 = -45, between north and east.
     */
    private double getAngle(LatLng fromPoint, LatLng toPoint) {
        double slope = getSlope(fromPoint, toPoint);
        if (slope == Double.MAX_VALUE) {
            if (toPoint.latitude > fromPoint.latitude) {
                return 0;
            } else {
                return 180;
            }

        }

        // 水平移动
        if (slope == 0) {
            if (toPoint.longitude > fromPoint.longitude) {
                return -90;
            } else {
                return 90;
            }
        }

        float deltAngle = 0;
        // Two opposite directions share a slope, so this sign test tells them apart. Example: from
        // (0,0) to (-1,-1) the slope is also 1, but -1 * 1 < 0 adds 180, giving 135, between west
        // and south.
        if ((toPoint.latitude - fromPoint.latitude) * slope < 0) {
            deltAngle = 180;
        }

        double radian = Math.atan(slope);
        return 180 * (radian / Math.PI) + deltAngle - 90;
    }
    /**
     * Returns the change in latitude per unit of longitude. A north-south move returns
     * Double.MAX_VALUE, which getAngle checks first. Identical points also land there and get
     * heading 180.
     */
    private double getSlope(LatLng fromPoint, LatLng toPoint) {
        if (toPoint.longitude == fromPoint.longitude) {
            return Double.MAX_VALUE;
        }
        return (toPoint.latitude - fromPoint.latitude) / (toPoint.longitude - fromPoint.longitude);
    }

    public void setFollowPolyline(Polyline polyline){
        mFollowPolyline = polyline;
    }

    /**
     * On each frame, run appends the marker's position to mPolylinePoints and pushes the whole
     * list to this polyline.
     */
    public void setPolyline(Polyline polyline){
        mPolyline = polyline;
    }

    public interface OnStepListener{
        public void onMoveMarkerStep(Marker marker, int nodeIndex);
    }

    /**
     * Called on the main thread from run, with original vertex indexes from 1 upward.
     */
    public OnStepListener stepListener = null;
}
