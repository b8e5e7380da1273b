package com.melrolio.billing;

/**
 * Receives the result of a billing process.
 */
public interface BillingListener {

    /**
     * Called when a billing process is finished.
     *
     * @param code     the result code
     * @param item     the BillingItem concerned
     */
    void onBillingFinish(int code, BillingItem item);
}
