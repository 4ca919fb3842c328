// Stand-in for the Facebook SDK's profile tracker: the profile never changes, as nobody gets signed in.
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);
}
