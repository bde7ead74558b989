package com.quameno.application;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application object. It keeps the application context for code without one, holds the one
 * observable that the basket and the image selection share, and sets up the image loader that
 * every screen uses.
 */
public class BaseApp extends Application {

	private static Context sContext;

	private TaskObservable mObserver = new TaskObservable();

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(ApplicationMgr.getImageDisplayOptions())
				.build();
		ImageLoader.getInstance().init(config);
	}

	public static Context getContext() {
		return sContext;
	}

	public TaskObservable getObserver() {
		return mObserver;
	}
}
