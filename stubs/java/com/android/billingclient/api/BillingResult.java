// Stand-in for Play Billing's BillingResult: the response code of one store answer.
package com.android.billingclient.api;

/**
 * Unlike Play Billing's BillingResult, this one carries no debug message and has no
 * getDebugMessage.
 */
public final class BillingResult {

    private final int mResponseCode;

    private BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + mResponseCode + "}";
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int mResponseCode = BillingClient.BillingResponseCode.OK;

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            mResponseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(mResponseCode);
        }
    }
}
