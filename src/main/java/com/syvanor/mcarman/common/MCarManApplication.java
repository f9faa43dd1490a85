package com.syvanor.mcarman.common;

import c.s.b_2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The memory callbacks forward to the d.b.a.b_2 instance for this context, and the trim level is
 * passed through unchanged.
 */
public class MCarManApplication extends b_2 {
	public static boolean initialized = false;

	static {
		new ConcurrentHashMap<String, Object>();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		d.b.a.b_2.d(this).c();
		d.b.a.b_2.d(this).b();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		
		d.b.a.b_2.d(this).g(level);
	}
}
