// Stand-in for Play Billing's Purchase: one purchase the stand-in store made, with its token and state.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Play Billing parses its Purchase from store JSON; this one is built from fields and lacks
 * getQuantity and isAutoRenewing.
 */
public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final List<String> mProducts;
    private final String mPurchaseToken;
    private final String mOrderId;
    private final String mPackageName;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private volatile boolean mAcknowledged;

    Purchase(List<String> products, String purchaseToken, String orderId, String packageName,
             long purchaseTime, int purchaseState) {
        mProducts = Collections.unmodifiableList(new ArrayList<>(products));
        mPurchaseToken = purchaseToken;
        mOrderId = orderId;
        mPackageName = packageName;
        mPurchaseTime = purchaseTime;
        mPurchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return mProducts;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    // The stand-in store takes no developer payload.
    public String getDeveloperPayload() {
        return "";
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    /**
     * Play Billing's Purchase reads acknowledged from its fixed JSON; this setter instead changes
     * the flag on the held object, as isAcknowledged and getOriginalJson show.
     */
    void setAcknowledged() {
        mAcknowledged = true;
    }

    // The stand-in store does not sign its purchases, so there is no signature.
    public String getSignature() {
        return "";
    }

    // The purchase's own fields as JSON.
    public String getOriginalJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", mOrderId);
            json.put("packageName", mPackageName);
            json.put("productIds", new JSONArray(mProducts));
            json.put("purchaseTime", mPurchaseTime);
            json.put("purchaseState", mPurchaseState);
            json.put("purchaseToken", mPurchaseToken);
            json.put("acknowledged", mAcknowledged);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }
}
