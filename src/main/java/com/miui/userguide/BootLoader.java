/*
 * Performs application start-up and the shutdown of shared services. init installs the logger and
 * launch callback, points AsyncTaskBuilder at the cached executor, fills Env with the app's
 * helpers in initEnv, builds the global injector, and posts the remaining work to a background
 * task. Other classes look these services up by their Env keys, such as tracking_mgr and
 * perm_helper, so initEnv must run before any activity uses them. stopServices undoes the network,
 * toast and push parts.
 */
package com.miui.userguide;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.miui.userguide.api.Api;
import com.miui.userguide.api.IServerHelper;
import com.miui.userguide.api.ServerHelper;
import com.miui.userguide.push.MiPushManager;
import com.miui.userguide.track.MiTrackingHandler;
import com.miui.userguide.track.TrackingManager;
import com.miui.userguide.util.ExceptionUtil;
import com.miui.userguide.util.MiAccountHelper;
import com.miui.userguide.util.MiStatHelper;
import com.miui.userguide.util.PermissionHelper;
import com.miui.userguide.util.ToastHelper;
import com.miui.userguide.util.UserNoticeUtil;
import com.miui.userguide.util.Utils;
import com.miui.vip.comm.Env;
import com.miui.vip.comm.IFetcher;
import com.miui.vip.comm.ILogger;
import com.miui.vip.comm.IProviders;
import com.miui.vip.comm.helper.AsyncTaskBuilder;
import com.miui.vip.comm.helper.ExecutorHelper;
import com.miui.vip.comm.helper.Injector;
import com.miui.vip.comm.helper.LaunchHelper;
import com.miui.vip.comm.helper.Logger;
import com.miui.vip.comm.helper.NetworkStateHelper;
import com.xiaomi.passport.accountmanager.MiAccountManager;

public final class BootLoader
{
	private static final ILogger logger = Logger.create(BootLoader.class);
	/**
	 * Registered as tracking_mgr; activities and fragments reach this manager, fitted with a
	 * MiTrackingHandler, through Env.get.
	 */
	private static final IFetcher.SingletonFetcher<TrackingManager> trackingManagerFetcher = new IFetcher.SingletonFetcher<>(env -> {
		final TrackingManager manager = new TrackingManager();
		manager.addHandler(new MiTrackingHandler());
		return manager;
	});
	/**
	 * Passed to the PermissionHelper registered as perm_helper, which BaseActivity.load asks to
	 * request them.
	 */
	private static final String[] requiredPermissions = new String[]{
			Manifest.permission.READ_PHONE_STATE
	};
	/**
	 * Guards setupAccount; it is set before the account work, so later calls return without
	 * repeating it.
	 */
	private static volatile boolean initialized;
	private static final LaunchHelper.LaunchCallback launchCallback = new LaunchHelper.LaunchCallback()
	{
		@Override
		public void onLaunch(@NonNull Intent intent)
		{
			// Same extra key that BaseActivity.getReference reads, so a launched page can see it
			// came from this app's package.
			intent.putExtra("miref", "com.miui.userguide");
		}
	};
	private static final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler()
	{
		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			ExceptionUtil.logAndReport(e, "in %s, uncaughtException %s", t, e.getMessage());
			// On the thread it is installed on, the platform's handler still ends the app, so a
			// dead main loop is not left frozen. Executor crashes reach here through crashListener
			// and are handed on by the executor itself.
			final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
			if (t.getUncaughtExceptionHandler() == this && platformHandler != null)
			{
				platformHandler.uncaughtException(t, e);
			}
		}
	};
	private static final ExecutorHelper.OnCrashListener crashListener = new ExecutorHelper.OnCrashListener()
	{
		@Override
		public void onCrash(Thread thread, Throwable throwable)
		{
			// Executor crashes go to the same handler; unless the crashing thread has that handler
			// installed, it only logs and reports.
			crashHandler.uncaughtException(thread, throwable);
		}
	};

	private BootLoader()
	{
	}

	static void init()
	{
		// install logger first
		new Logger.Installer()
				.setTag("UG")
				.setEnabled(false)
				.apply();

		new LaunchHelper.Installer()
				.setCallback(launchCallback)
				.install();

		AsyncTaskBuilder.setExecutor(ExecutorHelper.getCacheExecutor());
		initEnv();
		// Runs after initEnv, so the Env registrations are already in place when the global
		// injector is created and installed.
		Injector.create(Env.get(Env.self)).installGlobal();

		// remaining initialization runs in the background
		ExecutorHelper.post(new AsyncInitTask());
	}

	static void stopServices()
	{
		final NetworkStateHelper networkHelper = Env.get("network_helper");
		if (networkHelper != null)
		{
			networkHelper.detach();
		}

		final ToastHelper toastHelper = Env.get("toast_helper");
		if (toastHelper != null)
		{
			toastHelper.cancel();
		}

		MiPushManager.unregister(Env.getContext());
	}

	private static class AsyncInitTask implements Runnable
	{
		@Override
		public void run()
		{
			final Context context = Env.getContext();

			// Without an attached context there is nothing to initialize, so the task logs and
			// stops.
			if (context == null)
			{
				logger.error("onCreate()", "context is not attached!");
				return;
			}

			try
			{
				initStats();
				final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

				logger.warn("onCreate(): versionCode:" + packageInfo.versionCode + ", sourceDir:" + packageInfo.applicationInfo.sourceDir + ", lastUpdateTime:" + packageInfo.lastUpdateTime);
			}
			catch (Exception e)
			{
				// Any failure here, including a missing package, is logged and not rethrown, so it
				// does not reach the crash listener.
				logger.logThrowable("onCreate()", e);
			}
		}
	}

	public static void setupAccount()
	{
		// Does nothing until the user notice is agreed; a call made before agreement leaves the
		// flag unset, so a later call can still do the setup.
		if (UserNoticeUtil.isAgreed() && !initialized)
		{
			initialized = true;
			final Context context = Env.getContext();

			MiAccountManager.get(context).setUseSystem();
			final MiAccountHelper accHelper = Env.get("account_helper");
			accHelper.registerAccountListener(context);

			// Push registration only happens in the main process.
			if (Utils.isMainProcess(context))
			{
				MiPushManager.register(context);
			}
		}
	}

	private static void initEnv()
	{
		final Context context = Env.getContext();
		// Only the calling thread gets crashHandler; threads from ExecutorHelper are covered by
		// crashListener instead.
		Thread.currentThread().setUncaughtExceptionHandler(crashHandler);
		ExecutorHelper.addCrashListener(crashListener);
		final IServerHelper serverHelper = new ServerHelper(context, Constants.Config.servers);
		Api.init(serverHelper.getServerFactory());
		final NetworkStateHelper networkHelper = new NetworkStateHelper();
		networkHelper.attach(context);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Env.register("def_shared", preferences);
		// UserNoticeUtil gets its preferences before setupAccount, below, calls
		// UserNoticeUtil.isAgreed.
		UserNoticeUtil.setPreferences(preferences);
		Env.register("network_helper", networkHelper);
		Env.register("svr_helper", serverHelper);
		// toast_helper and api are registered as fetchers, whose lambdas run only when the
		// fetchers are invoked, not during registration.
		Env.register("toast_helper", new IFetcher.WeakFetcher(env -> new ToastHelper().setContext(env.getContext())));
		Env.register("api", new IFetcher.SingletonFetcher(env -> Api.getInstance()));
		Env.register("account_helper", new MiAccountHelper(context, 1000001));
		Env.register("perm_helper", new PermissionHelper(context, requiredPermissions));
		Env.register("tracking_mgr", trackingManagerFetcher);
		setupAccount();
	}

	private static void initStats()
	{
		MiStatHelper.init();
	}
}
