package com.cyridor.app.base;

/**
 * The app's switches for driver pictures and names and social sharing.
 */
public class CyriDorAppSettings {
    public static boolean driverPicturesEnabled = true;
    public static boolean driverFullLastName = false;
    public static boolean socialSharingEnabled = true;
    public static String driverAvatarBaseURL = "/TaxiServer/Avatar?hash=";
}
