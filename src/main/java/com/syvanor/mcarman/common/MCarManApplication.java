package com.syvanor.mcarman.common;

import androidx.multidex.MultiDexApplication;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The memory callbacks forward to the com.bumptech.glide.Glide instance for this context, and the trim level is
 * passed through unchanged.
 */
public class MCarManApplication extends MultiDexApplication {
	public static boolean initialized = false;

	static {
		new ConcurrentHashMap<String, Object>();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		com.bumptech.glide.Glide.get(this).clearMemory();
		// Glide clears its disk cache only off the main thread, where this callback runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				com.bumptech.glide.Glide.get(MCarManApplication.this).clearDiskCache();
			}
		}).start();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		
		com.bumptech.glide.Glide.get(this).trimMemory(level);
	}
}
