/*
 * Base dialog that calls setupViews once from its final onCreate. From onStart until onStop it
 * stays registered with DialogManager and calls onTick once a second on the UI thread. show and
 * dismiss are final, so subclasses hook in through setupViews, onTick and onClick. dismissLater
 * marks the dialog as dismissing and posts dismiss after the given delay.
 */
package com.melrolio.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.melrolio.gameframework.GameFramework;

public class Dialog extends android.app.Dialog implements View.OnClickListener {
	private static final long TICK = 1000L;
	private boolean dismissing;
	/**
	 * The first tick is posted at once from onStart. Each run then posts itself again after TICK,
	 * so ticks keep coming until onStop removes the callback.
	 */
	private Runnable onTickMsg = new Runnable() {
		@Override
		public void run() {
			onTick();
			GameFramework.postOnUIThread(this, Dialog.TICK);
		}
	};

	public Dialog(Context context) {
		super(context);
	}

	public Dialog(Context context, int theme) {
		super(context, theme);
	}

	public Dialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected void setupViews() {

	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	protected void updateViews() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		DialogManager.add(this);
		GameFramework.postOnUIThread(onTickMsg);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering here keeps DialogManager's sets limited to dialogs that are currently
		// started.
		DialogManager.remove(this);
		GameFramework.removeUICallbacks(onTickMsg);
	}

	public final void dismissLater(long delay) {
		// Nothing in this class clears the flag, so isDismissing stays true once this has been
		// called.
		dismissing = true;
		GameFramework.postOnUIThread(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		}, delay);
	}

	public final boolean isDismissing() {
		return dismissing;
	}

	protected void onTick() {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public final void show() {
		super.show();
	}

	@Override
	public final void dismiss() {
		super.dismiss();
	}
}
