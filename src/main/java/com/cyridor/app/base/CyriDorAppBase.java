/*
 * Application subclass that runs process-wide setup of text resources, the time formatter's
 * resource proxy and the image loader, then creates one instance of each manager and the location
 * tracker. Screens reach these single instances through the getters, so every activity and
 * fragment shares the same session, booking and payment objects. logout ends the session through
 * the session manager and can open the sign-in screen on whatever activity the interface manager
 * holds.
 */
package com.cyridor.app.base;

import android.app.Application;

import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.activity.util.TimeFormatterResourceProxy;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.app.managers.FavoritesManager;
import com.cyridor.app.managers.GcmManager;
import com.cyridor.app.managers.InterfaceManager;
import com.cyridor.app.managers.LiveManager;
import com.cyridor.app.managers.NavigationManager;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.geo.LocationTracker;
import com.cyridor.util.TimeFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: runs what must come first and owns the managers the screens call.
 */
public class CyriDorAppBase extends Application {
    private ClientSessionManager mClientSessionManager;
    private BookingManager mBookingManager;
    private BookerManager mBookerManager;
    private PaymentMethodManager mPaymentMethodManager;
    private PaymentManager mPaymentManager;
    private ProviderManager mProviderManager;
    private InterfaceManager mInterfaceManager;
    private NavigationManager mNavigationManager;
    private GcmManager mGcmManager;
    private LiveManager mLiveManager;
    private FavoritesManager mFavoritesManager;
    private LocationTracker mLocationTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // These setups run once per process, and Application.onCreate runs before any activity's
        // onCreate, so they are in place before any screen starts.
        TextResUtils.init();
        TimeFormatter.setResourceProxy(new TimeFormatterResourceProxy(getResources()));
        // The image loader singleton must be initialised before use; here it gets the library's
        // default configuration built from the application context.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Each manager receives the application as its context; the application lives as long as
        // the process, not as long as any single activity.
        mClientSessionManager = new ClientSessionManager(this);
        mBookingManager = new BookingManager(this);
        mBookerManager = new BookerManager(this);
        mPaymentMethodManager = new PaymentMethodManager(this);
        mPaymentManager = new PaymentManager(this);
        mProviderManager = new ProviderManager(this);
        mInterfaceManager = new InterfaceManager(this);
        mNavigationManager = new NavigationManager(this);
        mGcmManager = new GcmManager(this);
        mLiveManager = new LiveManager(this);
        mFavoritesManager = new FavoritesManager(this);
        mLocationTracker = new LocationTracker(this);
    }

    /** Ends the session; with true, the sign-in screen opens on the running activity. */
    public void logout(boolean showLogin) {
        // The session is closed first, so the sign-in screen opened below starts with no open
        // session.
        mClientSessionManager.logout();
        // The instanceof check is false both for a null activity and for any other activity type;
        // in those cases no sign-in screen is shown, even when showLogin is true.
        if (showLogin && mInterfaceManager.getActivity() instanceof CyriDorBase) {
            ((CyriDorBase) mInterfaceManager.getActivity()).showLoginFragment(null);
        }
    }

    /**
     * Each getter returns the single instance built in onCreate.
     */
    public ClientSessionManager getClientSessionManager() {
        return mClientSessionManager;
    }

    public BookingManager getBookingManager() {
        return mBookingManager;
    }

    public BookerManager getBookerManager() {
        return mBookerManager;
    }

    public PaymentMethodManager getPaymentMethodManager() {
        return mPaymentMethodManager;
    }

    public PaymentManager getPaymentManager() {
        return mPaymentManager;
    }

    public ProviderManager getProviderManager() {
        return mProviderManager;
    }

    public InterfaceManager getInterfaceManager() {
        return mInterfaceManager;
    }

    public NavigationManager getNavigationManager() {
        return mNavigationManager;
    }

    public GcmManager getGcmManager() {
        return mGcmManager;
    }

    public LiveManager getLiveManager() {
        return mLiveManager;
    }

    public FavoritesManager getFavoritesManager() {
        return mFavoritesManager;
    }

    public LocationTracker getLocationTracker() {
        return mLocationTracker;
    }
}
