package com.cyridor.services;

/** The server's base address (a setting pointing at this machine) and the session token sent with every request. */
public class ServiceSetup
{
    private static String sBaseURL = "http://127.0.0.1:8080";
    private static String sSessionToken = null;

    public static String getURL(String _path)
    {
        return sBaseURL + _path;
    }

    public static void setBaseURL(String _url)
    {
        sBaseURL = _url;
    }

    public static void setSessionToken(String _token)
    {
        sSessionToken = _token;
    }

    public static String getSessionToken()
    {
        return sSessionToken;
    }
}
