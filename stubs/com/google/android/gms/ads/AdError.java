// Stand-in for the AdMob error.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    /**
     * Gives just the message here, not AdMob's JSON summary.
     */
    @Override
    public String toString() {
        return message;
    }
}
