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
		com.bumptech.glide.Glide.get(this).clearDiskCache();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		
		com.bumptech.glide.Glide.get(this).trimMemory(level);
	}
}
