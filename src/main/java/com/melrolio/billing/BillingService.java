package com.melrolio.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of a payment backend. One service exists at a time; its BillingThread runs the orders one
 * after another, and the subclass reports each order's end through payResult.
 */
public abstract class BillingService {
	/**
	 * One service at a time: create replaces this reference.
	 */
	private static BillingService instance;

	private final BillingThread thread = new BillingThread(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BillingItem item;
	private BillingListener listener;

	public static void create(Class<? extends BillingService> type) {
		try {
			// Needs a public no-argument constructor. Any failure is rethrown unchecked and leaves
			// instance as it was.
			instance = type.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		instance.thread.start();
	}

	public static BillingService getInstance() {
		return instance;
	}

	/**
	 * Queues the order on the billing thread, which runs it on the UI thread when its turn comes.
	 */
	public final void order(final Activity activity, final BillingItem item, final BillingListener listener) {
		thread.schedule(new Runnable() {
			@Override
			public void run() {
				// Stored on the billing thread when the order's turn comes, so payResult reports
				// to the order now running, not to the last one queued.
				BillingPayment.create();
				BillingService.this.item = item;
				BillingService.this.listener = listener;
				doOrder(activity, item, listener);
			}
		});
	}

	/**
	 * Ends the current order: the listener hears the code on the UI thread, and the billing thread
	 * goes on to the next order.
	 */
	protected final void payResult(final int code) {
		// Copied to locals before posting, so the UI runnable reports this order even if the next
		// order replaces the fields first.
		final BillingItem item = this.item;
		final BillingListener listener = this.listener;
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				listener.onBillingFinish(code, item);
			}
		});
		// Released only after the listener's report is queued, so the next order can start without
		// losing it.
		thread.postBillingResult();
	}

	void invokeDoInit() {
		thread.postInitResult(true);
	}

	void invokeDoLoadData() {
		thread.postLoadDataResult();
	}

	void runOnUIThread(Runnable action) {
		handler.post(action);
	}

	public abstract boolean isSuccess(int result);

	public abstract String getMessage(int result);

	protected abstract void doOrder(Activity activity, BillingItem item, BillingListener listener);

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public String showPurchaseList(Activity act) {
		return null;
	}

	public void onActivityResume() {
	}

	public void onActivityPause() {
	}

	public void onActivityDestroy() {
		// Interrupting ends the billing thread, as the lifecycle test checks by joining it after
		// destroy.
		thread.interrupt();
	}
}
