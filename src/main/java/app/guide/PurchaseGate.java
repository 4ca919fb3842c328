/*
 * Wraps a SelroBex service for the student offer and caches in premium whether the extended
 * student period applies. The cache is filled at construction if shouldCheckVersion is already
 * true, and otherwise once the service calls onReady. Until then premium is null.
 */
package app.guide;

import android.content.Context;

import selrobex.SelroBex;

public class PurchaseGate {
    final Context context;
    final SelroBex purchaseService;
    Boolean premium;

    public PurchaseGate(Context context, final SelroBex purchaseService) {
        this.context = context;
        this.purchaseService = purchaseService;
        if (this.purchaseService.shouldCheckVersion()) {
            this.refreshPremium();
        } else {
            this.purchaseService.addListener(new SelroBex.TrialListener() {
                @Override
                public void onUpdated() {
                }

                @Override
                public void onReady() {
                    PurchaseGate.this.refreshPremium();
                }
            });
        }
    }

    private void refreshPremium() {
        this.premium = this.purchaseService.getStudentExtended();
    }

    public void release() {
        this.purchaseService.markDoNotSupportStudent();
    }

    /**
     * premium is set to true before the service call, so the cache reads true at once, whatever
     * extendStudentTrial then does.
     */
    public void purchase(String provider, String userId) {
        this.premium = true;
        this.purchaseService.extendStudentTrial(provider, userId);
    }

    public boolean isSupported() {
        return false;
    }
}
