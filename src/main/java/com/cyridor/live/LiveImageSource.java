/*
 * Loads car images and map marker bitmaps for every vehicle type and color once, at construction,
 * and then serves them by type and color. The constructor reads the screen density, then populate
 * walks every type in sBaseTypes and every color in sBaseColors, calling createBitmapPack for
 * each. Each pack holds three car sizes scaled from an asset image and three marker sizes built
 * from a marker resource with a type icon drawn over it. getBitmapPack answers lookups with
 * fallbacks, so callers may pass unknown types or colors.
 */
package com.cyridor.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import com.cyridor.unicab.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class LiveImageSource
{
    /**
     * sBaseTypes and sBaseColors define the grid that populate loads, and index 0 of each names
     * the default pack; sBaseTypeIcons is matched to sBaseTypes by index, so both arrays must keep
     * the same order and length.
     */
    static public final String[] sBaseTypes = { "sedan", "station_wagon", "minibus", "compact" };
    static public final String[] sBaseColors = {"yellow" ,"black" ,"blue" ,"green" ,"orange" ,"red" ,"white" ,"pink"};
    static public final int sBaseTypeIcons[] = { R.drawable.marker_car_type_sedan, R.drawable.marker_car_type_station_wagon, R.drawable.marker_car_type_minibus,  R.drawable.marker_car_type_compact };

    /**
     * Maps a type name to its per-color packs; it is filled only in populate.
     */
    HashMap<String,VehicleType> mVehicles = new HashMap<String,VehicleType>();
    BitmapPack mDefaultPack;

    Context mContext;
    DisplayMetrics mDisplayMetrics;

    public LiveImageSource(Context _c)
    {
        mContext=_c;
        mDisplayMetrics=_c.getResources().getDisplayMetrics();
        // All 4 × 8 = 32 packs are decoded synchronously here, so construction blocks until every
        // asset has been read.
        populate();
    }

    /**
     * An unknown type falls back to the first base type, and an unknown color falls back to
     * mDefaultPack; for example ("truck", "red") returns the sedan red pack and ("sedan",
     * "purple") returns the default.
     */
    public BitmapPack getBitmapPack(String _vehicle_type,String _color)
    {
        VehicleType vt = mVehicles.get(_vehicle_type);
        if (vt==null)
        {
            vt=mVehicles.get(sBaseTypes[0]);
        }
        LiveImageSource.BitmapPack bp = null;
        if (vt!=null)
        {
            bp = vt.mColors.get(_color);
        }
        if (bp==null)
        {
            bp=mDefaultPack;
        }
        return bp;
    }

    private BitmapPack createBitmapPack(String type,String color) throws IOException
    {
        BitmapPack p = new BitmapPack(this,type,color);

        // A missing asset throws IOException here, and populate skips that color.
        InputStream in = mContext.getResources().getAssets().open("vehicles"+"/"+type+"/"+color+".png");

        Bitmap b = BitmapFactory.decodeStream(in);
        Bitmap marker = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.marker_car_type);

        in.close();

        // Normalize the vehicle image to 75px wide, adjusted for screen density
        float scalew = 75.f / b.getWidth();
        Matrix full_stretch = new Matrix();
        // The car is scaled to 75 px wide at density 1.5 and in proportion elsewhere; a 150 px
        // image gives 0.5 × 1.5 / 1.5 = 0.5, so 75 px, and at density 3.0 it gives 150 px.
        full_stretch.postScale(mDisplayMetrics.density * scalew / 1.5f,scalew * mDisplayMetrics.density / 1.5f);

        Matrix medium_stretch = new Matrix();
        medium_stretch.postScale(0.7f,0.7f);

        Matrix small_stretch = new Matrix();
        small_stretch.postScale(0.5f,0.5f);

        Matrix tiny_stretch = new Matrix();
        tiny_stretch.postScale(0.4f,0.4f);

        p.mFull = Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),full_stretch,true);
        // Medium and small are scaled from mFull, not from the source, so they keep its density
        // scaling: 0.7 and 0.5 of the full width.
        p.mMedium= Bitmap.createBitmap(p.mFull,0,0,p.mFull.getWidth(),p.mFull.getHeight(),medium_stretch,true);
        p.mSmall= Bitmap.createBitmap(p.mFull,0,0,p.mFull.getWidth(),p.mFull.getHeight(),small_stretch,true);

        Matrix m = new Matrix();
        m.postScale(0.8f,0.8f);

        Matrix m1 = new Matrix();
        m1.postScale(0.75f,0.75f);

        // Stays the plain marker unless type matches an entry of sBaseTypes.
        Bitmap typebm = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.marker_car_type);
        for (int i=0;i<sBaseTypes.length;i++)
        {
            if (sBaseTypes[i].equals(type))
            {
                typebm = BitmapFactory.decodeResource(mContext.getResources(),sBaseTypeIcons[i]);
            }
        }

        p.mFullMarker = overlay(marker,typebm);

        // Marker sizes are 0.8 and 0.75 of the composed full marker.
        p.mMediumMarker=Bitmap.createBitmap(p.mFullMarker,0,0,p.mFullMarker.getWidth(),p.mFullMarker.getHeight(),m,true);
        p.mSmallMarker=Bitmap.createBitmap(p.mFullMarker,0,0,p.mFullMarker.getWidth(),p.mFullMarker.getHeight(),m1,true);

        return p;
    }

    // Draws bmp2 over bmp1, aligned to the bottom-right corner
    static public  Bitmap overlay(Bitmap bmp1,Bitmap bmp2)
    {
        // The result takes bmp1's size and config, so any part of bmp2 that reaches past it is
        // clipped.
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1,new Matrix(), null);
        // For a 100×120 base and a 40×40 icon, the icon's top-left lands at (60, 80); a larger
        // bmp2 gets a negative offset.
        canvas.drawBitmap(bmp2,
                bmp1.getWidth() - bmp2.getWidth(),
                bmp1.getHeight() - bmp2.getHeight(), null);
        return bmOverlay;
    }


    private void populate()
    {
        for (String t : sBaseTypes)
        {
            VehicleType vt = new VehicleType(this);
            for (String c: sBaseColors)
            {
                try {
                    BitmapPack p = createBitmapPack(t,c);
                    vt.mColors.put(c,p);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            mVehicles.put(t,vt);
        }
        // Runs while mDefaultPack is still null, so it stays null if the first type and color
        // failed to load, and getBitmapPack can then return null.
        mDefaultPack=getBitmapPack(sBaseTypes[0],sBaseColors[0]);
    }

    static private class VehicleType
    {
        HashMap<String,BitmapPack> mColors = new HashMap<String,BitmapPack>();
        LiveImageSource mBmpSrc;
        public VehicleType(LiveImageSource _bitmap_src)
        {
            mBmpSrc =_bitmap_src;
        }
    }

    static public class BitmapPack
    {
        public Bitmap mFull;
        public Bitmap mMedium;
        public Bitmap mSmall;
        public Bitmap mFullMarker;
        public Bitmap mMediumMarker;
        public Bitmap mSmallMarker;
        public Bitmap mTinyMarker;

        public String mType;
        public String mColor;

        public LiveImageSource mBmpSrc;
        public BitmapPack(LiveImageSource _bitmap_src,String _type,String _color)
        {
            mBmpSrc=_bitmap_src;
            mType=_type;
            mColor=_color;
        }
    }
}
