package com.cyridor.social.event;

/**
 * What happened on a social network. No network is set up in this app, so none is sent.
 */
public enum SocialEvent {
}
