package com.cyridor.social;

/**
 * Names the social network an event comes from. No network is set up in this app.
 */
public enum SocialNetworkIdentifier {
}
