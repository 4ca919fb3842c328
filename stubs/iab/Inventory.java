// Stand-in for the in-app billing helper's inventory: the queried products and the owned purchases.
package iab;

import com.android.billingclient.api.ProductDetails;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, ProductDetails> details = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public ProductDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
