// Stand-in for the Facebook SDK's token tracker: the token never changes, as nobody gets signed in.
package com.facebook;

public abstract class AccessTokenTracker {
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
