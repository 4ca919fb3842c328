/*
 * Holds the Facebook SDK state for one context, set up once by initialize. It starts the SDK,
 * makes a callback manager with a login callback registered on it, sets up trackers for token and
 * profile changes, and creates the app-event logger. getCallbackManager, logEvent and
 * logEventValue depend on initialize having run, since the fields they use are only assigned
 * there. When the current token changes to a non-null one, a Graph "me" request for id, name, link
 * and age range is sent asynchronously.
 */
package app.guide;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

/**
 * Sets up the SDK, the login callback, token and profile tracking, and event logging through
 * eventLogger.
 */
public class FacebookManager {
    private final Context context;
    private AccessTokenTracker accessTokenTracker;
    private AccessToken currentAccessToken;
    private ProfileTracker profileTracker;
    private CallbackManager callbackManager;
    private boolean initialized;
    /**
     * Package-visible and null until initialize runs.
     */
    AppEventsLogger eventLogger;

    public FacebookManager(Context context) {
        this.context = context;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void logEvent(String name) {
        eventLogger.logEvent(name);
    }

    public void logEventValue(String name, double value, Bundle bundle) {
        // A null bundle selects the overload without parameters instead of passing null through.
        if (bundle == null)
            eventLogger.logEvent(name, value);
        else
            eventLogger.logEvent(name, value, bundle);
    }

    public void logOut() {
        LoginManager.getInstance().logOut();
    }

    public void initialize() {
        // The flag is set before any SDK work, so later calls return at once even if setup below
        // throws.
        if (initialized) return;
        initialized = true;

        // The SDK is initialized first, before the callback manager and logger are created from
        // it.
        FacebookSdk.sdkInitialize(context);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onError(FacebookException error) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccess(LoginResult object) {

            }
        });

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // A change to no token, such as after logOut, sends no request.
                if (currentAccessToken != null) {
                    GraphRequest request = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                        }
                    });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,link,age_range");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            }
        };
        // Stores the token already present when setup runs.
        currentAccessToken = AccessToken.getCurrentAccessToken();
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            }
        };

        eventLogger = AppEventsLogger.newLogger(context);
    }
}
