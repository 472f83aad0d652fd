/*
 * Base for the app's activities that runs a fixed start-up sequence. onCreate lets the subclass
 * act before the platform's onCreate, hands the launch intent to handleIntent, sets the layout
 * unless getLayoutResId returns -1, and then calls initView. Loading waits on the user notice: if
 * UserNoticeUtil shows one, agreeing calls load and exiting finishes the activity; otherwise load
 * runs at once. load requests permissions through the shared helper and then calls loadData.
 * Unless shouldSkipTracking returns true, each resume tracks the page and each pause resets the
 * tracking manager.
 */
package com.miui.userguide;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.miui.userguide.track.ITrackPage;
import com.miui.userguide.track.ITrackReference;
import com.miui.userguide.track.TrackingManager;
import com.miui.userguide.util.IntentUtil;
import com.miui.userguide.util.PermissionHelper;
import com.miui.userguide.util.UserNoticeUtil;
import com.miui.vip.comm.Env;
import com.miui.vip.comm.ILogger;
import com.miui.vip.comm.helper.Logger;

import miui.app.Activity;

public abstract class BaseActivity extends Activity implements ILoadable, ITrackPage, ITrackReference
{
	/**
	 * Notice outcome: agreeing starts the same load path that onCreate takes when no notice is
	 * needed.
	 */
	private final UserNoticeUtil.OnClickButtonListener noticeListener = new UserNoticeUtil.OnClickButtonListener()
	{
		@Override
		public void onExit()
		{
			finish();
		}

		@Override
		public void onAgree()
		{
			load();
		}
	};
	private boolean initialized;
	private String pageName;
	private PermissionHelper permissionHelper;
	private ILogger logger;

	private void initBundle(Bundle savedInstanceState)
	{
		initView(savedInstanceState);
	}

	@LayoutRes
	protected int getLayoutResId()
	{
		// -1 means no layout, so onCreate skips setContentView and the subclass is left to build
		// its views in initView.
		return -1;
	}

	protected void handleIntent(@NonNull Intent intent)
	{

	}

	protected void beforeCreate(Bundle savedInstanceState)
	{

	}

	@Override
	public final void load()
	{
		initialized = true;
		// The helper comes from Env, where it is registered as perm_helper, and stays null until
		// load runs, which is why onRequestPermissionsResult checks it.
		permissionHelper = Env.get("perm_helper");
		permissionHelper.requestPermissions(this, 1000003);
		loadData();
	}

	protected abstract void initView(Bundle savedInstanceState);

	protected abstract void loadData();

	protected final Activity getActivityContext()
	{
		return BaseActivity.this;
	}

	@Nullable
	@Override
	public String getReference()
	{
		// Reads the miref extra, the same key the launch callback in BootLoader puts on launched
		// intents.
		return IntentUtil.getStringExtra(getIntent(), "miref");
	}

	protected boolean shouldSkipTracking()
	{
		return false;
	}

	/**
	 * The simple class name, cached after the first call.
	 */
	protected final String getDefaultPageName()
	{
		if (pageName != null)
		{
			return pageName;
		}

		final String name = this.getClass().getSimpleName();
		pageName = name;
		return name;
	}

	protected final ILogger getLogger()
	{
		if (logger != null)
		{
			return logger;
		}

		// Created on first use and tagged with the cached page name.
		logger = Logger.create(getDefaultPageName());
		return logger;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		beforeCreate(savedInstanceState);

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		if (intent != null)
		{
			handleIntent(intent);
		}

		final int layoutId = getLayoutResId();

		if (layoutId != -1)
		{
			setContentView(layoutId);
		}

		initBundle(savedInstanceState);

		if (!UserNoticeUtil.showNoticeIfNeeded(this, noticeListener))
		{
			load();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A new intent delivered to a running activity goes through the same handleIntent as the
		// launch intent.
		handleIntent(intent);
	}

	@Override
	protected void onPause()
	{
		if (!shouldSkipTracking())
		{
			final TrackingManager manager = Env.get("tracking_mgr");
			manager.reset();
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (permissionHelper != null)
		{
			permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (!shouldSkipTracking())
		{
			final TrackingManager manager = Env.get("tracking_mgr");
			manager.trackActivity(this, null);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
