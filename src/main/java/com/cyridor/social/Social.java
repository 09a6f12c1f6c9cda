package com.cyridor.social;

/**
 * The app's social networks. None is set up in this app.
 */
public class Social {

    public static boolean hasInitializedSocialNetworks() {
        return false;
    }
}
