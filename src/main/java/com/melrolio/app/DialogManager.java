/*
 * Tracks started Dialogs by their owning Activity, using a WeakHashMap keyed by the activity.
 * Dialog.onStart and onStop call add and remove. Each dismissAll variant takes the matching
 * dialogs out of the map under its lock, then closes them outside the lock through dismiss(),
 * which ignores exceptions.
 */
package com.melrolio.app;

import android.content.Context;
import android.content.ContextWrapper;

import com.melrolio.util.WeakHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

public class DialogManager {
	private static WeakHashMap<Object, WeakHashSet<Dialog>> dialogs = new WeakHashMap<Object, WeakHashSet<Dialog>>();

	/**
	 * 获取会话在哪个 Activity 窗口里。
	 * 
	 * @param dialog
	 * @return 找不到所属的窗口返回空。
	 */
	public static android.app.Activity getActivity(Dialog dialog) {
		if (dialog == null) {
			throw new NullPointerException();
		}

		android.app.Activity activity = null;
		// Walks down the ContextWrapper chain. For example, a dialog built on a theme wrapper
		// around an activity yields that activity. A non-wrapper context that is not an Activity,
		// or a null base context, ends the walk with null, and add and remove then skip the
		// dialog.
		for (Context ctx = dialog.getContext(); ctx != null; ctx = ((ContextWrapper) ctx)
				.getBaseContext()) {
			if (ctx instanceof android.app.Activity) {
				activity = (android.app.Activity) ctx;
				break;
			} else if (!(ctx instanceof ContextWrapper)) {
				break;
			}
		}
		return activity;
	}

	static void add(Dialog dialog) {
		android.app.Activity activity = getActivity(dialog);
		if (activity != null) {
			synchronized (dialogs) {
				WeakHashSet<Dialog> dialogSet = dialogs.get(activity);
				if (dialogSet == null) {
					// The set for an activity is created when its first dialog starts.
					dialogs.put(activity, dialogSet = new WeakHashSet<Dialog>());
				}
				dialogSet.add(dialog);
			}
		}
	}

	static void remove(Dialog dialog) {
		android.app.Activity activity = getActivity(dialog);
		if (activity != null) {
			synchronized (dialogs) {
				WeakHashSet<Dialog> dialogSet = dialogs.get(activity);
				if (dialogSet != null) {
					dialogSet.remove(dialog);
				}
			}
		}
	}

	/**
	 * 安全的会话关闭方法，忽略关闭时抛出的异常。
	 */
	public static void dismiss(Dialog dialog) {
		// Dismisses only showing dialogs, and ignores any exception that dismiss throws.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	public static void dismissAll(Iterable<Dialog> iterable) {
		if (iterable != null) {
			for (Iterator<Dialog> itr = iterable.iterator(); itr.hasNext();) {
				dismiss(itr.next());
				// Each element is removed as it is handled, so the collection passed in is empty
				// afterwards; it must support Iterator.remove.
				itr.remove();
			}
		}
	}

	public static void dismissAll(android.app.Activity activity) {
		if (activity == null) {
			throw new NullPointerException();
		}
		WeakHashSet<Dialog> dialogSet;
		synchronized (dialogs) {
			// The whole entry is removed under the lock and dismissed after it is released, so
			// dismiss callbacks do not run while the map is held.
			dialogSet = dialogs.remove(activity);
		}
		// Null if the activity had no dialogs registered; dismissAll(Iterable) treats null as
		// nothing to do.
		dismissAll(dialogSet);
	}

	public static void dismissAll() {
		ArrayList<WeakHashSet<Dialog>> dialogSets;
		synchronized (dialogs) {
			// The sets are copied and the map cleared in one locked step, so dialogs registered
			// after this point are not affected.
			dialogSets = new ArrayList<WeakHashSet<Dialog>>(dialogs.values());
			dialogs.clear();
		}
		Iterator<WeakHashSet<Dialog>> itr = dialogSets.iterator();
		while (itr.hasNext()) {
			dismissAll(itr.next());
		}
		dialogSets.clear();
	}

	/**
	 * 关闭指定类型的会话框
	 */
	public static void dismissAll(Class<? extends Dialog> type) {
		// This local list shadows the static field. isInstance also matches subclasses of type,
		// and matching dialogs are taken out of their sets while the lock is held, then dismissed
		// after it is released.
		ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
		synchronized (DialogManager.dialogs) {
			for (WeakHashSet<Dialog> dialogSet : DialogManager.dialogs.values()) {
				for (Iterator<Dialog> itr = dialogSet.iterator(); itr.hasNext();) {
					Dialog dialog = itr.next();
					if (type.isInstance(dialog)) {
						dialogs.add(dialog);
						itr.remove();
					}
				}
			}
		}
		dismissAll(dialogs);
	}
}
