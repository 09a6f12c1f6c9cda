package com.cyridor.social;

import android.support.v4.app.Fragment;

import com.cyridor.social.event.SocialEvent;

/**
 * Base of the fragments that hear the social networks' events.
 */
public abstract class a_SocialFragment extends Fragment {

    public abstract void onSocialEvent(SocialNetworkIdentifier identifier, SocialEvent event);
}
