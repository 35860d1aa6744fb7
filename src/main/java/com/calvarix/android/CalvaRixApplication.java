/*
 * Sets up process-wide services when the app starts and offers a few static helpers. onCreate runs
 * once per process and does these steps in order: it clears some saved data files the first time,
 * fills the static instance and typeface cache, configures the shared image loader, registers the
 * notification channel, starts the Adjust SDK, and hooks activity callbacks so Adjust sees each
 * resume and pause. getInstance and getTypeface read statics that onCreate sets, so they only work
 * after it has run. getUuid creates and stores a per-install identifier in the "wfPrefs" file on
 * first request.
 */
package com.calvarix.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LimitedAgeMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class CalvaRixApplication extends MultiDexApplication {
	private static CalvaRixApplication instance;
	/**
	 * Caches fonts by asset path so each file is loaded from assets once per process; the map is
	 * created in onCreate.
	 */
	private static HashMap<String, Typeface> typefaces;
	/**
	 * Base image options plus a loading placeholder; built in onCreate and null before it.
	 */
	private DisplayImageOptions graphImageOptions;

	public DisplayImageOptions getGraphImageOptions() {
		return graphImageOptions;
	}

	public static final String CHANNEL_ID = "com.android.calvarix.Notification";

	@Override
	public void onCreate(){
		super.onCreate();
		// The "fixed" key in the "google_bug_154855417" file marks this cleanup as done, so the
		// four files under getFilesDir() are deleted once per install. File.delete on a missing
		// file just returns false. Any exception is swallowed, and if it happens before the flag
		// is written, the cleanup runs again on the next start.
		try {
			String googleBug154855417Fixed = "fixed";
			SharedPreferences sharedPreferences = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
			boolean alreadyFixed = sharedPreferences.contains(googleBug154855417Fixed);
			if (!alreadyFixed) {
				File dexFile = new File(getFilesDir(), "ZoomTables.data");
				File savedClientPrefs = new File(getFilesDir(), "SavedClientParameters.data.cs");
				File clientControlledParams = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data." + getBaseContext().getPackageName());
				File clientControlledParamsv1 = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());
				dexFile.delete();
				savedClientPrefs.delete();
				clientControlledParams.delete();
				clientControlledParamsv1.delete();
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(googleBug154855417Fixed, true).apply();
			}
		} catch (Exception ignored){}

		// Set before anything can call getTypeface or getInstance, which read these statics.
		typefaces = new HashMap<>();
		instance = this;

		File cacheDir = getCacheDir();

		// Images are cached in memory and on disk and EXIF orientation is applied. The target view
		// is cleared before each load, so a recycled view does not show a stale image.
		DisplayImageOptions defaultDisplayImageOptions =
				new DisplayImageOptions.Builder().cacheInMemory(true)
                        .cacheOnDisc(true).considerExifParams(true)
                        .resetViewBeforeLoading(true)
                        .build();

		// Copies every setting from the base options and only adds the graph placeholder shown
		// while loading.
		graphImageOptions = new DisplayImageOptions.Builder().cloneFrom(defaultDisplayImageOptions).showImageOnLoading(R.drawable.ic_graph_preloader).build();

		// The memory cap is 2 * 1024 * 1024 = 2,097,152 bytes, and the least recently used images
		// are evicted first.
		LruMemoryCache memoryCache = new LruMemoryCache(2 * 1024 * 1024);

		// Images kept in memory are limited to 320x480, and five download threads run at priority
		// NORM_PRIORITY - 2 = 3. Only one size per image stays in memory, memory and disk entries
		// expire after 60 seconds, and downloads allow 5,000 ms to connect and 30,000 ms to read.
		ImageLoaderConfiguration config =
				new ImageLoaderConfiguration.Builder(this).memoryCacheExtraOptions(320, 480)
						.threadPoolSize(5).threadPriority(Thread.NORM_PRIORITY - 2)
						.denyCacheImageMultipleSizesInMemory()
						.memoryCache(new LimitedAgeMemoryCache(memoryCache, 60))
						.discCache(new LimitedAgeDiscCache(cacheDir, 60))
						.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
						.defaultDisplayImageOptions(defaultDisplayImageOptions).build();

		// The loader is a process singleton, and this check skips a second init if it is already
		// configured.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(config);
		}

		createNotificationChannel();

        /** Adjust **/
		String appToken = "YOUR_ADJUST_APP_TOKEN";
		String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		// Uses the production environment and logs errors only.
		AdjustConfig config2 = new AdjustConfig(this, appToken, environment);
		config2.setLogLevel(LogLevel.ERROR);
		Adjust.onCreate(config2);

		// Adjust needs every resume and pause forwarded to it; these callbacks do that for all
		// activities.
		registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
	}

	public static CalvaRixApplication getInstance() {
		return instance;
	}

	/**
	 * The first call for a name reads the font from assets and stores it. Later calls with the
	 * same name return the same Typeface object without touching assets.
	 */
	public static Typeface getTypeface(Context context, String fontName) {
		if (typefaces.containsKey(fontName)) {
			return typefaces.get(fontName);
		} else {
			Typeface tf = Typeface.createFromAsset(context.getAssets(), fontName);
			typefaces.put(fontName, tf);
			return tf;
		}
	}

	/**
	 * Will need to create a notification channel.
	 */
	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.notification_category);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);


			// Register the channel with the system
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	private static void generateUuid(Context context) {
		// Example result: "1B4E28BA-2FA1-11D2-883F-0016D3CCA427:Android". Only the UUID part is
		// upper-cased.
		String uuid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + ":Android";
		SharedPreferences.Editor editor = context.getSharedPreferences("wfPrefs", Context.MODE_PRIVATE).edit();
		editor.putString("uuid", uuid).apply();
	}

	/**
	 * Generates the id on first request. apply() updates the in-memory preferences at once, so the
	 * getString below already sees the new value before it reaches disk.
	 */
	public static String getUuid(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("wfPrefs", Context.MODE_PRIVATE);
		boolean containsUuidKey =  sharedPreferences.contains("uuid");
		if (!containsUuidKey) {
			generateUuid(context);
		}
		return sharedPreferences.getString("uuid", "");
	}


	/**
	 * Only resume and pause are forwarded to Adjust; the other lifecycle events do nothing.
	 */
	private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityResumed(Activity activity) {Adjust.onResume();}

		@Override
		public void onActivityPaused(Activity activity) {Adjust.onPause();}

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {}

		@Override
		public void onActivityStarted(Activity activity) {}

		@Override
		public void onActivityStopped(Activity activity) {}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

		@Override
		public void onActivityDestroyed(Activity activity) {}
	}

}
