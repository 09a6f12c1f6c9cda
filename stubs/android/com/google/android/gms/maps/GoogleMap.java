// Stand-in for Play services' GoogleMap (Google Maps is not available here). No tiles are drawn:
// it keeps the camera (target, zoom, tilt), markers, polylines and listeners, and over its view a
// Web-Mercator projection; a drag on the view moves the camera, a tap hits a marker or the map,
// and the listeners are called as the real map calls them: after the change, on the main looper.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int REASON_GESTURE = 1;
    public static final int REASON_DEVELOPER_ANIMATION = 3;

    public interface OnCameraMoveStartedListener { void onCameraMoveStarted(int reason); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }

    final float mTileSize;
    private final View mView;
    private CameraPosition mPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
    private boolean mMyLocationEnabled;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private OnCameraMoveStartedListener mMoveStartedListener;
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
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return onTouchEvent(e);
            }
        });
    }

    /** Stand-in only: the view the map draws into. */
    public View getView() { return mView; }
    /** Stand-in only: the markers a renderer would draw. */
    public List<Marker> getMarkers() { return new ArrayList<Marker>(mMarkers); }
    /** Stand-in only: the polylines a renderer would draw. */
    public List<Polyline> getPolylines() { return new ArrayList<Polyline>(mPolylines); }

    int getWidth() { return mView.getWidth(); }
    int getHeight() { return mView.getHeight(); }
    float centerX() { return (mPaddingLeft + getWidth() - mPaddingRight) / 2f; }
    float centerY() { return (mPaddingTop + getHeight() - mPaddingBottom) / 2f; }

    public CameraPosition getCameraPosition() { return mPosition; }
    public Projection getProjection() { return new Projection(this); }
    public UiSettings getUiSettings() { return mUiSettings; }
    public void setMyLocationEnabled(boolean enabled) { mMyLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return mMyLocationEnabled; }

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { mMoveStartedListener = l; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { mMoveListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { mIdleListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { mMarkerClickListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mMapClickListener = l; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(mPolylines, options);
        mPolylines.add(line);
        return line;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition target = update.apply(this);
        moveStarted(REASON_DEVELOPER_ANIMATION);
        setCamera(target);
        idle();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void moveStarted(final int reason) {
        mHandler.post(() -> { if (mMoveStartedListener != null) mMoveStartedListener.onCameraMoveStarted(reason); });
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
                mLastX = e.getX();
                mLastY = e.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - mLastX, dy = e.getY() - mLastY;
                if (!mDragging) {
                    if (Math.hypot(dx, dy) < 8) return true;
                    mDragging = true;
                    moveStarted(REASON_GESTURE);
                }
                LatLng target = getProjection().fromScreen(centerX() - dx, centerY() - dy);
                mLastX = e.getX();
                mLastY = e.getY();
                setCamera(new CameraPosition(target, mPosition.zoom, mPosition.tilt, mPosition.bearing));
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    idle();
                } else {
                    tap(e.getX(), e.getY());
                }
                return true;
            default:
                return true;
        }
    }

    /** A tap on a marker's icon (the top-most one) clicks it; elsewhere it clicks the map. */
    private void tap(float x, float y) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            final Marker m = mMarkers.get(i);
            Point p = projection.toScreenLocation(m.getPosition());
            int w = m.getIcon() != null ? m.getIcon().getBitmap().getWidth() : 20;
            int h = m.getIcon() != null ? m.getIcon().getBitmap().getHeight() : 20;
            float left = p.x - m.getAnchorU() * w, top = p.y - m.getAnchorV() * h;
            if (m.isVisible() && x >= left && x <= left + w && y >= top && y <= top + h) {
                mHandler.post(() -> { if (mMarkerClickListener != null) mMarkerClickListener.onMarkerClick(m); });
                return;
            }
        }
        final LatLng point = projection.fromScreen(x, y);
        mHandler.post(() -> { if (mMapClickListener != null) mMapClickListener.onMapClick(point); });
    }
}
