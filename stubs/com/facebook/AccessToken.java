// Stand-in for the Facebook SDK's access token: nobody gets signed in, so there is never a current one.
package com.facebook;

public class AccessToken {
    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
