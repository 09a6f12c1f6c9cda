package com.cyridor.app.base;

import com.cyridor.services.ServiceSetup;

/**
 * The app's switches for driver pictures and names and social sharing.
 */
public class CyriDorAppSettings {
    public static boolean driverPicturesEnabled = true;
    public static boolean driverFullLastName = false;
    public static boolean socialSharingEnabled = true;
    public static String driverAvatarBaseURL = ServiceSetup.getURL("/TaxiServer/Booker?get=avatar_image&hash=");
}
