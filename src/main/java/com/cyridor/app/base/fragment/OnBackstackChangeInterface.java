package com.cyridor.app.base.fragment;

/**
 * A screen that hears when it comes back to the top of the back stack, or leaves it.
 */
public interface OnBackstackChangeInterface {
    void onBackstackResume();
    void onBackstackPause();
}
