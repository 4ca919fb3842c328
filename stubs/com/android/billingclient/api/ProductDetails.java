// Stand-in for Play Billing's ProductDetails: one product of the store's listing with its price.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    /** A subscription gets one offer with one pricing phase; any other product one one-time offer. */
    public ProductDetails(boolean subscription, long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
        // Play Billing builds ProductDetails from the store's query, and a subscription there may
        // list several offers and phases. This stub is built directly and holds exactly one offer
        // with one pricing phase.
        if (subscription) {
            oneTimeOffer = null;
            subscriptionOffers = Collections.singletonList(new SubscriptionOfferDetails(
                    new PricingPhase(priceAmountMicros, priceCurrencyCode, formattedPrice)));
        } else {
            oneTimeOffer = new OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode, formattedPrice);
            subscriptionOffers = null;
        }
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public static final class SubscriptionOfferDetails {
        private final PricingPhases phases;

        SubscriptionOfferDetails(PricingPhase phase) {
            phases = new PricingPhases(Collections.singletonList(phase));
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static class PricingPhase {
        private final long micros;
        private final String currencyCode;
        private final String formattedPrice;

        PricingPhase(long micros, String currencyCode, String formattedPrice) {
            this.micros = micros;
            this.currencyCode = currencyCode;
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return micros;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends PricingPhase {
        OneTimePurchaseOfferDetails(long micros, String currencyCode, String formattedPrice) {
            super(micros, currencyCode, formattedPrice);
        }
    }
}
