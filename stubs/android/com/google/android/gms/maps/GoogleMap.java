// Stand-in for Play services' GoogleMap (not available here): a Web-Mercator camera over its own view (a plain
// background with the marker icons); drags move it, taps hit markers; listeners hear it later on the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public static class CameraPosition {
        public final LatLng target;
        public final float zoom, tilt;

        public CameraPosition(LatLng target, float zoom, float tilt) {
            this.target = target;
            this.zoom = zoom;
            this.tilt = tilt;
        }
    }

    public static class VisibleRegion {
        public LatLngBounds latLngBounds;
    }

    public class Polyline {
        private List<LatLng> mPoints = new ArrayList<LatLng>();

        public List<LatLng> getPoints() { return mPoints; }
        public void setPoints(List<LatLng> points) { mPoints = new ArrayList<LatLng>(points); }
        public void remove() { mPolylines.remove(this); }
    }

    private final View mView;
    private final float mTileSize;
    private CameraPosition mPosition = new CameraPosition(new LatLng(0, 0), 2, 0);
    private int[] mPad = new int[4];
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private OnCameraMoveListener mMoveListener;
    private OnCameraIdleListener mIdleListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private float mLastX, mLastY;
    private boolean mDragging;

    public GoogleMap(Context context) {
        mTileSize = 256 * context.getResources().getDisplayMetrics().density;
        mView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Draws only a flat colour and the visible marker icons; there are no tiles, and
                // polylines are kept but never drawn, unlike on the real map.
                canvas.drawColor(0xFFE8E4D8);
                for (Marker m : mMarkers) {
                    if (m.isVisible() && m.getIcon() != null) {
                        RectF r = m.box(toScreenLocation(m.getPosition()));
                        canvas.drawBitmap(m.getIcon(), r.left, r.top, null);
                    }
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                // Handles only one-finger drags past 8 px and taps. There is no pinch, double-tap
                // or fling as on the real map, and the tilt never changes.
                int action = e.getActionMasked();
                float dx = e.getX() - mLastX, dy = e.getY() - mLastY;
                if (action == MotionEvent.ACTION_DOWN) {
                    mDragging = false;
                } else if (action == MotionEvent.ACTION_MOVE && (mDragging || Math.hypot(dx, dy) >= 8)) {
                    mDragging = true;
                    setCamera(new CameraPosition(fromScreen(centerX() - dx, centerY() - dy), mPosition.zoom, mPosition.tilt));
                } else {
                    if (action == MotionEvent.ACTION_UP) {
                        if (mDragging) idle();
                        else tap(e.getX(), e.getY());
                    }
                    return true;
                }
                mLastX = e.getX();
                mLastY = e.getY();
                return true;
            }
        };
    }

    // Stand-in only: the view, markers and lines a renderer would draw.
    public View getView() { return mView; }
    public List<Marker> getMarkers() { return new ArrayList<Marker>(mMarkers); }
    public List<Polyline> getPolylines() { return new ArrayList<Polyline>(mPolylines); }

    public CameraPosition getCameraPosition() { return mPosition; }
    /** The stand-in is its own Projection. */
    public GoogleMap getProjection() { return this; }
    public void setPadding(int left, int top, int right, int bottom) { mPad = new int[] {left, top, right, bottom}; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { mMoveListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { mIdleListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { mMarkerClickListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mMapClickListener = l; }

    public Marker addMarker(LatLng position) {
        Marker marker = new Marker(mMarkers, position);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline() {
        Polyline line = new Polyline();
        mPolylines.add(line);
        return line;
    }

    public void moveCamera(CameraPosition position) {
        setCamera(position);
        idle();
    }

    /** Centres the box and takes the largest zoom (2..21) that shows it in the view. */
    public void moveCamera(LatLngBounds b) {
        double y0 = worldY(b.northeast.latitude), y1 = worldY(b.southwest.latitude);
        LatLng target = new LatLng(latitude((y0 + y1) / 2), (b.southwest.longitude + b.northeast.longitude) / 2);
        double w = (b.northeast.longitude - b.southwest.longitude) / 360 * mTileSize, h = (y1 - y0) * mTileSize;
        double zoom = mPosition.zoom;
        // Before layout the zoom stays as it was, whereas the real map's newLatLngBounds update
        // throws until the map has a size.
        if (mView.getWidth() > 0 && mView.getHeight() > 0) {
            zoom = Math.min(Math.log(mView.getWidth() / Math.max(w, 1e-9)), Math.log(mView.getHeight() / Math.max(h, 1e-9))) / Math.log(2);
            zoom = Math.max(2, Math.min(21, zoom));
        }
        moveCamera(new CameraPosition(target, (float) zoom, mPosition.tilt));
    }

    /** Mercator y of a latitude on a world of size 1 (0 = north edge, 1 = south edge). */
    private static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    private double world() { return mTileSize * Math.pow(2, mPosition.zoom); }
    private float centerX() { return (mPad[0] + mView.getWidth() - mPad[2]) / 2f; }
    private float centerY() { return (mPad[1] + mView.getHeight() - mPad[3]) / 2f; }

    /**
     * Ignores the camera's tilt, unlike the real map's projection, which follows a tilted camera.
     */
    public Point toScreenLocation(LatLng l) {
        LatLng t = mPosition.target;
        double x = centerX() + (l.longitude - t.longitude) / 360 * world();
        double y = centerY() + (worldY(l.latitude) - worldY(t.latitude)) * world();
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    private LatLng fromScreen(double x, double y) {
        LatLng t = mPosition.target;
        return new LatLng(latitude(worldY(t.latitude) + (y - centerY()) / world()), t.longitude + (x - centerX()) / world() * 360);
    }

    public VisibleRegion getVisibleRegion() {
        VisibleRegion r = new VisibleRegion();
        r.latLngBounds = new LatLngBounds(fromScreen(0, mView.getHeight()), fromScreen(mView.getWidth(), 0));
        return r;
    }

    private void setCamera(CameraPosition position) {
        mPosition = position;
        mHandler.post(() -> { if (mMoveListener != null) mMoveListener.onCameraMove(); });
    }

    private void idle() {
        mHandler.post(() -> { if (mIdleListener != null) mIdleListener.onCameraIdle(); });
    }

    /** A tap on a marker's icon (the top-most one) clicks it; elsewhere it clicks the map. */
    private void tap(float x, float y) {
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker m = mMarkers.get(i);
            if (m.isVisible() && m.box(toScreenLocation(m.getPosition())).contains(x, y)) {
                // The listener's result is ignored. On the real map, a false result also centres
                // the marker and opens its info window.
                mHandler.post(() -> { if (mMarkerClickListener != null) mMarkerClickListener.onMarkerClick(m); });
                return;
            }
        }
        LatLng point = fromScreen(x, y);
        mHandler.post(() -> { if (mMapClickListener != null) mMapClickListener.onMapClick(point); });
    }
}
