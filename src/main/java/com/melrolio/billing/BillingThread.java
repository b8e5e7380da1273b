/*
 * Each invoke call or posted action starts an asynchronous step, and sync blocks until the
 * matching post result call releases a permit. postInitResult also records availability. That flag
 * decides whether data is loaded and whether initialization is retried before the next order.
 * Actions passed to schedule are queued and handed to the UI thread one at a time, and an
 * interrupt during any wait ends the thread.
 */
package com.melrolio.billing;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Background thread that runs billing initialization, data loading and queued
 * order actions one after another, waiting for each result in turn.
 */
class BillingThread extends Thread {

    /**
     * The semaphore starts with zero permits, so sync waits for a posted result. Each post
     * releases one permit, so an unmatched extra post lets a later sync return at once.
     */
    private final Semaphore semaphore = new Semaphore(0);

    private final BillingService billingService;

    public BillingThread(BillingService billingService) {
        this.billingService = billingService;
    }

    private final LinkedBlockingQueue<Runnable> orderActions = new LinkedBlockingQueue<Runnable>();

    @Override
    public void run() {

        billingService.invokeDoInit();
        if (!sync()) {
            return;
        }

        if (available) {
            billingService.invokeDoLoadData();
            if (!sync()) {
                return;
            }
        }

        while (true) {

            Runnable orderAction;

            // Wait up to 600 seconds for an order; on timeout the state is still refreshed.
            try {
                orderAction = orderActions.poll(600, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }

            // This check runs after both an order and a timeout, so an unavailable service is
            // retried at least every 600 seconds while idle.
            if (!available) {
                billingService.invokeDoInit();
                if (!sync()) {
                    return;
                }
            }

            if (orderAction != null) {
                // The action must end in postBillingResult or postActionResult, or the loop stays
                // blocked in sync.
                billingService.runOnUIThread(orderAction);
                if (!sync()) {
                    return;
                }
            }

            if (available) {
                billingService.invokeDoLoadData();
                if (!sync()) {
                    return;
                }
            }
        }
    }

    private boolean sync() {
        try {
            semaphore.acquire(1);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * The field is volatile because it is written by whichever thread calls postInitResult and
     * read by this loop.
     */
    private volatile boolean available;

    void postInitResult(boolean available) {
        this.available = available;
        doNext();
    }

    void postLoadDataResult() {
        doNext();
    }

    void schedule(Runnable action) {
        // The queue is unbounded, so offer never blocks, and a null action throws a
        // NullPointerException.
        orderActions.offer(action);
    }

    void postBillingResult() {
        doNext();
    }

    void postActionResult() {
        doNext();
    }

    private void doNext() {
        semaphore.release();
    }
}
