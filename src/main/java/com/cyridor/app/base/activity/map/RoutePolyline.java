package com.cyridor.app.base.activity.map;

import com.cyridor.devicetracker.datatypes.Coords;

import java.util.ArrayList;
import java.util.List;

/**
 * A route drawn on the map: its colour, its points, and where it starts and finishes.
 */
public class RoutePolyline {

    private int mColor;
    private List<Coords> mPoints = new ArrayList<Coords>();
    private Coords mStart = new Coords();
    private Coords mFinish = new Coords();

    public RoutePolyline(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public List<Coords> getPoints() {
        return mPoints;
    }

    public Coords getStart() {
        return mStart;
    }

    public void setStart(Coords start) {
        mStart = start;
    }

    public void setFinish(Coords finish) {
        mFinish = finish;
    }
}
