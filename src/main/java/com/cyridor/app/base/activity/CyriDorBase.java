/*
 * Main activity that wires up the toolbar, the navigation drawer and one fragment container, and
 * registers itself with the interface manager on create and on resume. selectDrawerItem turns
 * drawer positions into actions: sign in or out, the promo-code dialog, the tracker for the latest
 * open job, or the map. Home screens replace the whole back stack, while other screens are added
 * on top of it. Back-stack changes and fragment resumes both lead to onTopFragmentChanged, which
 * pauses the old top screen and sets the toolbar for the new one. The map reports each location it
 * sets through onLocationSet.
 */
package com.cyridor.app.base.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.PromoCodeShareDialog;
import com.cyridor.app.base.fragment.AuthListener;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew;
import com.cyridor.app.base.fragment.HeaderStringHolder;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.app.base.fragment.OnBackstackChangeInterface;
import com.cyridor.app.base.fragment.RideTrackerFragment;
import com.cyridor.app.base.fragment.SigninFragment;
import com.cyridor.app.base.fragment.VerificationFragment;
import com.cyridor.app.managers.MyJobsTracker;
import com.cyridor.unicab.app.R;

/**
 * The launcher activity: the toolbar, the drawer and the container the screens go into. Home is
 * the map, first for the pickup and then for the destination; a set destination leads on to the
 * booking screen.
 */
public class CyriDorBase extends GoogleAPIActionBarActivity implements MapSearchFragment.MapSearchFragmentResultCallback {
    /** Drawer items, by position. */
    public static final int DRAWER_SIGN_IN = 0;
    /**
     * These constants follow the order in which refreshDrawer fills the list; the promo-code entry
     * exists only when that list has four items.
     */
    public static final int DRAWER_BOOK_RIDE = 1;
    public static final int DRAWER_MY_RIDE = 2;
    public static final int DRAWER_PROMO_CODE = 3;

    CyriDorAppBase mApp;
    CustomToolbar mToolbar;
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    /**
     * -1 matches no position, so the first selectDrawerItem call always opens a screen.
     */
    int mCurrentDrawerItem = -1;
    /**
     * The container's top fragment as last seen by onTopFragmentChanged; it lets that method skip
     * repeat calls and pause the previous top.
     */
    Fragment mBackStackTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (CyriDorAppBase) getApplication();
        // onResume registers again, so the interface manager always holds the instance that was
        // resumed most recently.
        mApp.getInterfaceManager().setActivity(this);
        setContentView(R.layout.activity_main);
        mToolbar = (CustomToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // CustomToolbar draws its own logotype or header, so the action bar's own title is turned
        // off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawers();
                // The clicked position equals the DRAWER_ constant because refreshDrawer builds
                // the list in that order.
                selectDrawerItem(position);
            }
        });
        mToolbar.setNavigationIcon(R.drawable.ic_menu);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is rebuilt each time the drawer opens, so the sign-in label and the
                // promo-code entry match the current session.
                refreshDrawer();
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        // The back-stack listener fires on pushes and pops; the resume callback registered below
        // also catches screens shown by showHome's replace, which is not added to the back stack.
        // The false argument limits that callback to this manager's fragments, excluding child
        // fragments.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                onTopFragmentChanged();
            }
        });
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                onTopFragmentChanged();
            }
        }, false);
        refreshDrawer();
        // Opens on Book a ride, which shows the map.
        selectDrawerItem(DRAWER_BOOK_RIDE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApp.getInterfaceManager().setActivity(this);
    }

    /** The items offered: the promo code only to a signed-in client with a referral campaign. */
    void refreshDrawer() {
        boolean signedIn = mApp.getClientSessionManager().isSessionOpen();
        // The array size decides whether the promo-code entry exists: 4 when signed in and a
        // referral campaign is known, otherwise 3.
        String[] items = new String[signedIn && mApp.getClientSessionManager().getVoucherManager().getReferralCampaignInfo() != null ? 4 : 3];
        items[DRAWER_SIGN_IN] = getString(signedIn ? R.string.Sign_out : R.string.Sign_in);
        items[DRAWER_BOOK_RIDE] = getString(R.string.Book_a_ride);
        items[DRAWER_MY_RIDE] = getString(R.string.My_ride);
        if (items.length > DRAWER_PROMO_CODE) {
            items[DRAWER_PROMO_CODE] = getString(R.string.Share_promo_code);
        }
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    /** Opens the drawer item's screen, unless it is the current one. */
    public void selectDrawerItem(int position) {
        // Selecting the item that is already current does nothing.
        if (position == mCurrentDrawerItem) {
            return;
        }
        switch (position) {
            case DRAWER_SIGN_IN:
                // Sign in/out and the promo code return early without changing mCurrentDrawerItem,
                // so the screen underneath stays current.
                if (mApp.getClientSessionManager().isSessionOpen()) {
                    mApp.logout(false);
                    refreshDrawer();
                } else {
                    showLoginFragment(null);
                }
                return;
            case DRAWER_PROMO_CODE:
                new PromoCodeShareDialog(mApp, this).showDialog();
                return;
            case DRAWER_MY_RIDE:
                // With no open job, My ride falls back to the map, and position becomes Book a
                // ride so that a later Book a ride tap counts as current and is ignored.
                MyJobsTracker.StampedJob latest = mApp.getBookerManager().getMyJobsTracker().getLatestOpenJob();
                if (latest != null) {
                    mCurrentDrawerItem = position;
                    showHome(RideTrackerFragment.newInstance(latest.mJob.mId));
                    return;
                }
                position = DRAWER_BOOK_RIDE;
                break;
            default:
                break;
        }
        mCurrentDrawerItem = position;
        // Book a ride and any unrecognised position end here: the map, starting with the pickup
        // and then the destination.
        showHome(MapSearchFragment.newInstance(MapSearchFragment.MapLocationType.FIRST_PICKUP_THEN_DESTINATION, this));
    }

    private void showHome(Fragment fragment) {
        // Popping with a null name and INCLUSIVE removes every back-stack entry, so the replaced
        // fragment becomes the only screen.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /** Forgets the current drawer item, so that selecting it again reloads its screen. */
    public void resetCurrentFragment() {
        mCurrentDrawerItem = -1;
    }

    public void setDrawerLocked(boolean locked) {
        mDrawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /** This activity has no tab row; the call leaves the screen as it is. */
    public void hideTabsLayout(boolean hide) {
    }

    /** Shows a screen over the current one, which stays alive below it; back returns to it. */
    public void addFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
    }

    /** Shows a screen in place of the whole back stack; no drawer item is current then. */
    public void replaceFragment(Fragment fragment) {
        resetCurrentFragment();
        showHome(fragment);
    }

    /** Opens the sign-in screen; a successful sign-in closes it again. */
    public void showLoginFragment(AuthListener listener) {
        // The named back-stack entry "SignInFragment" lets the sign-in screen be popped by that
        // name.
        getSupportFragmentManager().beginTransaction().add(R.id.container, SigninFragment.newInstance(listener, true)).addToBackStack("SignInFragment").commit();
    }

    @Override
    public void onBackPressed() {
        // The interface manager gets back presses first; true means it handled the press and the
        // default back behaviour is skipped.
        if (mApp.getInterfaceManager().onBackButton()) {
            return;
        }
        super.onBackPressed();
    }

    /** Tells the screens of a back-stack change and shows the new top screen's header. */
    void onTopFragmentChanged() {
        // The container's top is the fragment added or replaced there most recently.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.container);
        // A single change can trigger both listeners; this check turns the second call into a
        // no-op.
        if (top == mBackStackTop) {
            return;
        }
        // isAdded prevents a pause call to a screen that has already been removed, for example one
        // that was popped.
        if (mBackStackTop instanceof OnBackstackChangeInterface && mBackStackTop.isAdded()) {
            ((OnBackstackChangeInterface) mBackStackTop).onBackstackPause();
        }
        mBackStackTop = top;
        // A screen with a header shows that header; the map shows the logotype and unlocks the
        // drawer; any other screen leaves the toolbar and drawer lock as they were.
        if (top instanceof HeaderStringHolder) {
            mToolbar.showHeader();
            mToolbar.setHeader(((HeaderStringHolder) top).getHeader());
        } else if (top instanceof MapSearchFragment) {
            mToolbar.showLogotype();
            setDrawerLocked(false);
            // The cast relies on MapSearchFragment implementing OnBackstackChangeInterface; only a
            // map that is already resumed gets the resume call.
            if (top.isResumed()) {
                ((OnBackstackChangeInterface) top).onBackstackResume();
            }
        }
    }

    @Override
    public void onLocationSet(MapSearchFragment.MapLocationType locationType) {
        // After the pickup is set, the same map fragment is switched to destination mode; any
        // other location type goes on to booking.
        if (locationType == MapSearchFragment.MapLocationType.FIRST_PICKUP_THEN_DESTINATION) {
            ((MapSearchFragment) getSupportFragmentManager().findFragmentById(R.id.container)).setLocationType(false, MapSearchFragment.MapLocationType.DESTINATION);
        } else {
            onFinished();
        }
    }

    /** The locations are set: on to the booking screen. */
    public void onFinished() {
        // Added on top of the map, so back returns to the map with its locations.
        addFragment(BookingFlowFragmentNew.newInstance());
    }

    @Override
    public void onRequestPhoneNumber() {
        // The phone verification screen is added on top, so back returns to the map.
        addFragment(VerificationFragment.newInstance(true));
    }
}
