/*
 * Callback run on each registered listener after BillingItem.setItems.
 */
package com.melrolio.billing;

@Deprecated
public interface BillingItemListener {
    void onBillingItemsUpdate();
}
