/*
 * Stand-in for the cocos2d-x engine's GL view. No GL renderer runs here, so queueEvent hands the
 * events to one engine thread of its own, which runs them in the order they were queued.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

	private static final ExecutorService engineThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "GLThread");
			thread.setDaemon(true);
			return thread;
		}
	});

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		mCocos2dxGLSurfaceView = this;
	}

	@Override
	public void queueEvent(Runnable r) {
		engineThread.execute(r);
	}
}
