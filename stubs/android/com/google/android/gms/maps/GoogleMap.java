// Stand-in for Play services' GoogleMap (Google Maps is not available here): camera, markers, lines and listeners
// over a Web-Mercator projection of its view, which shows a plain background with the marker icons. A drag moves
// the camera, a tap hits a marker or the map; listeners are called after the change, on the main looper.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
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

    /** The stand-in draws no controls, so these switches change nothing. */
    public static class UiSettings {
        public void setTiltGesturesEnabled(boolean enabled) {}
        public void setRotateGesturesEnabled(boolean enabled) {}
        public void setCompassEnabled(boolean enabled) {}
        public void setZoomControlsEnabled(boolean enabled) {}
        public void setMyLocationButtonEnabled(boolean enabled) {}
    }

    public class Polyline {
        private List<LatLng> mPoints = new ArrayList<LatLng>();

        public List<LatLng> getPoints() { return mPoints; }
        public void setPoints(List<LatLng> points) { mPoints = new ArrayList<LatLng>(points); }
        public void remove() { mPolylines.remove(this); }
    }

    private final float mTileSize;
    private final View mView;
    private CameraPosition mPosition = new CameraPosition(new LatLng(0, 0), 2, 0);
    private int mPadLeft, mPadTop, mPadRight, mPadBottom;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private OnCameraMoveListener mMoveListener;
    private OnCameraIdleListener mIdleListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private float mLastX, mLastY;
    private boolean mDragging;

    /** Stand-in only: the map draws into (and takes gestures from) the given view. */
    public GoogleMap(View view) {
        mView = view;
        mTileSize = 256 * view.getResources().getDisplayMetrics().density;
        view.setBackground(new ColorDrawable(0xFFE8E4D8) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                for (Marker m : mMarkers) {
                    if (m.isVisible() && m.getIcon() != null) {
                        RectF r = m.box(toScreenLocation(m.getPosition()));
                        canvas.drawBitmap(m.getIcon(), r.left, r.top, null);
                    }
                }
            }
        });
        view.setOnTouchListener((v, e) -> onTouchEvent(e));
    }

    // Stand-in only: the view, markers and lines a renderer would draw.
    public View getView() { return mView; }
    public List<Marker> getMarkers() { return new ArrayList<Marker>(mMarkers); }
    public List<Polyline> getPolylines() { return new ArrayList<Polyline>(mPolylines); }

    public CameraPosition getCameraPosition() { return mPosition; }
    public UiSettings getUiSettings() { return new UiSettings(); }
    public void setMyLocationEnabled(boolean enabled) {}
    /** The stand-in is its own Projection (of the current camera). */
    public GoogleMap getProjection() { return this; }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadLeft = left;
        mPadTop = top;
        mPadRight = right;
        mPadBottom = bottom;
    }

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

    /** Centres the box and takes the largest zoom (2..21) that shows it inside the view less padding. */
    public void moveCamera(LatLngBounds b, int padding) {
        double y0 = worldY(b.northeast.latitude), y1 = worldY(b.southwest.latitude);
        LatLng target = new LatLng(latitude((y0 + y1) / 2), (b.southwest.longitude + b.northeast.longitude) / 2);
        double w = (b.northeast.longitude - b.southwest.longitude) / 360 * mTileSize, h = (y1 - y0) * mTileSize;
        double zoom = mPosition.zoom;
        if (mView.getWidth() > 0 && mView.getHeight() > 0) {
            zoom = Math.min(log2((mView.getWidth() - 2 * padding) / Math.max(w, 1e-9)),
                    log2((mView.getHeight() - 2 * padding) / Math.max(h, 1e-9)));
            zoom = Math.max(2, Math.min(21, zoom));
        }
        moveCamera(new CameraPosition(target, (float) zoom, mPosition.tilt));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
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
    private float centerX() { return (mPadLeft + mView.getWidth() - mPadRight) / 2f; }
    private float centerY() { return (mPadTop + mView.getHeight() - mPadBottom) / 2f; }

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

    private boolean onTouchEvent(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - mLastX, dy = e.getY() - mLastY;
                if (!mDragging && Math.hypot(dx, dy) < 8) return true;
                mDragging = true;
                setCamera(new CameraPosition(fromScreen(centerX() - dx, centerY() - dy), mPosition.zoom, mPosition.tilt));
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) idle();
                else tap(e.getX(), e.getY());
        }
        mLastX = e.getX();
        mLastY = e.getY();
        return true;
    }

    /** A tap on a marker's icon (the top-most one) clicks it; elsewhere it clicks the map. */
    private void tap(float x, float y) {
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            final Marker m = mMarkers.get(i);
            if (m.isVisible() && m.box(toScreenLocation(m.getPosition())).contains(x, y)) {
                mHandler.post(() -> { if (mMarkerClickListener != null) mMarkerClickListener.onMarkerClick(m); });
                return;
            }
        }
        final LatLng point = fromScreen(x, y);
        mHandler.post(() -> { if (mMapClickListener != null) mMapClickListener.onMapClick(point); });
    }
}
