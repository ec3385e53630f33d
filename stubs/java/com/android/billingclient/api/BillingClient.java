// Stand-in for Play Billing's BillingClient: a store kept in this process. It knows no products
// and owns nothing until a test gives it a catalogue (addTestProduct) and marks products as paid
// (setTestPaid); without that a billing flow ends as cancelled by the user. Every answer is
// delivered later on the main looper, like the store's own callbacks.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    private static final String TAG = "BillingClient";

    // The store's state, one per process: catalogue by product id, paid product ids, and owned
    // purchases by token.
    private static final Map<String, ProductDetails> sCatalogue = new LinkedHashMap<>();
    private static final Set<String> sPaid = new HashSet<>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static final Random sRandom = new Random();

    private final String mPackageName;
    private final PurchasesUpdatedListener mListener;
    private volatile boolean mConnected = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mPackageName = context.getPackageName();
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Ignored here; the real Builder records that pending purchases are supported, while this
         * stub only ever makes purchases in the PURCHASED state.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (mContext == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(mContext, mListener);
        }
    }

    // Test hook: puts a one-time product into the catalogue; the formatted price is made from
    // the micros and the currency code (e.g. 1990000, "USD" gives "$1.99").
    public static void addTestProduct(String productId, String title, String description,
                                      long priceMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        String formattedPrice = format.format(BigDecimal.valueOf(priceMicros, 6));
        ProductDetails details = new ProductDetails(productId, ProductType.INAPP, title, description,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceMicros, currencyCode));
        synchronized (BillingClient.class) {
            sCatalogue.put(productId, details);
        }
    }

    // Test hook: whether a billing flow for this product is paid (true) or cancelled (false).
    public static synchronized void setTestPaid(String productId, boolean paid) {
        if (paid) {
            sPaid.add(productId);
        } else {
            sPaid.remove(productId);
        }
    }

    // Test hook: empties the catalogue, the paid products and the owned purchases.
    public static synchronized void resetTestStore() {
        sCatalogue.clear();
        sPaid.clear();
        sOwned.clear();
    }

    /**
     * Always connects and answers OK; the real client binds to the Play Store service, can answer
     * with a setup error and can later report the service disconnected, which this stub never
     * does.
     */
    public void startConnection(BillingClientStateListener listener) {
        Log.d(TAG, "startConnection");
        post(() -> {
            mConnected = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        Log.d(TAG, "endConnection");
        mConnected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!mConnected) {
            post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = sCatalogue.get(product.getProductId());
                if (details != null && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                }
            }
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!mConnected) {
            post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<Purchase> owned = new ArrayList<>();
        if (ProductType.INAPP.equals(params.getProductType())) {
            synchronized (BillingClient.class) {
                owned.addAll(sOwned.values());
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    // Launches the (imaginary) purchase screen for the first product in the params. The answer
    // goes to the PurchasesUpdatedListener: USER_CANCELED unless a test marked the product paid,
    // ITEM_ALREADY_OWNED while an earlier purchase of it is still owned, else OK with a new
    // purchase.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen appears and the activity argument is unused; the outcome is chosen at
        // once from the test hooks, where the real client waits for the user.
        if (!mConnected) {
            return deliverFlowResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        Log.d(TAG, "launchBillingFlow " + productId);
        synchronized (BillingClient.class) {
            if (!sCatalogue.containsKey(productId)) {
                return deliverFlowResult(result(BillingResponseCode.ITEM_UNAVAILABLE), null);
            }
            for (Purchase owned : sOwned.values()) {
                if (owned.getProducts().contains(productId)) {
                    return deliverFlowResult(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                }
            }
            if (!sPaid.contains(productId)) {
                deliverFlowResult(result(BillingResponseCode.USER_CANCELED), null);
                return result(BillingResponseCode.OK);
            }
            // The purchase is owned from the moment the flow launches, before the listener hears
            // of it, and gets a random token and a random GPA. order id rather than ones issued by
            // the store.
            Purchase purchase = new Purchase(Collections.singletonList(productId), UUID.randomUUID().toString(),
                    newOrderId(), mPackageName, System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED);
            sOwned.put(purchase.getPurchaseToken(), purchase);
            deliverFlowResult(result(BillingResponseCode.OK), Collections.singletonList(purchase));
            return result(BillingResponseCode.OK);
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        int code;
        synchronized (BillingClient.class) {
            code = !mConnected ? BillingResponseCode.SERVICE_DISCONNECTED
                    : sOwned.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        post(() -> listener.onConsumeResponse(result(code), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code;
        synchronized (BillingClient.class) {
            Purchase purchase = sOwned.get(params.getPurchaseToken());
            if (!mConnected) {
                code = BillingResponseCode.SERVICE_DISCONNECTED;
            } else if (purchase == null) {
                code = BillingResponseCode.ITEM_NOT_OWNED;
            } else {
                purchase.setAcknowledged();
                code = BillingResponseCode.OK;
            }
        }
        post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }

    // Sends the flow's outcome to the listener and returns the same result.
    private BillingResult deliverFlowResult(BillingResult billingResult, List<Purchase> purchases) {
        post(() -> mListener.onPurchasesUpdated(billingResult, purchases));
        return billingResult;
    }

    private static String newOrderId() {
        StringBuilder id = new StringBuilder("GPA.");
        for (int group : new int[] {4, 4, 4, 5}) {
            if (id.length() > 4) {
                id.append('-');
            }
            for (int i = 0; i < group; i++) {
                id.append(sRandom.nextInt(10));
            }
        }
        return id.toString();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
