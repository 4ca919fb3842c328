// Stand-in for the Facebook SDK's login manager in its shortened form (e = getInstance, m = logOut, q = registerCallback).
package a3;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public class n_2 {
    private static final n_2 instance = new n_2();

    public static n_2 e() {
        return instance;
    }

    public void m() {
    }

    public void q(CallbackManager callbackManager, FacebookCallback<p_2> callback) {
    }
}
