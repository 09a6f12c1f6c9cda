package com.cyridor.app.base;

import android.app.Application;

import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.activity.util.TimeFormatterResourceProxy;
import com.cyridor.util.TimeFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: runs what must come first and owns the managers the screens call.
 */
public class CyriDorAppBase extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        TextResUtils.init();
        TimeFormatter.setResourceProxy(new TimeFormatterResourceProxy(getResources()));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
