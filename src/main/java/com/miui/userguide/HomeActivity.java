/*
 * Hosts the two-page home pager, routes incoming intents and provides an injector to its
 * fragments. This activity is injected in attachBaseContext, before BaseActivity.onCreate calls
 * handleIntent and initView, so mAccountHelper is ready when initView requests login. loadData
 * calls notifyDataSetChanged, which makes the pager ask getItemPosition for each fragment it
 * holds. That method calls load on any ILoadable, which is how the fragments learn the notice is
 * agreed. Activity results and permission results are forwarded to the login callback once one
 * exists.
 */
package com.miui.userguide;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.miui.userguide.util.MiAccountHelper;
import com.miui.userguide.util.Utils;
import com.miui.vip.comm.IInjector;
import com.miui.vip.comm.IMsgReceiver;
import com.miui.vip.comm.Msg;
import com.miui.vip.comm.Provider;
import com.miui.vip.comm.helper.IndicatorHelper;
import com.miui.vip.comm.helper.Injector;
import com.miui.vip.comm.helper.LaunchHelper;
import com.miui.vip.comm.helper.RedirectRouter;
import com.miui.vip.comm.widget.FragmentPagerAdapter;

import javax.inject.Inject;

public class HomeActivity extends BaseActivity implements IInjector, IMsgReceiver
{
	@Provider
	final IHandlerRegister.MessageDeliver mMsgDeliver = new IHandlerRegister.MessageDeliver();
	private final IndicatorHelper.OnDoubleClickListener doubleClickListener = (view, position) -> {
		final Message message = Message.obtain();
		// message code for a double click on an indicator tab
		message.what = 1;
		message.arg1 = position;
		mMsgDeliver.dispatch(message);
	};
	private final PagerAdapter pagerAdapter = new FragmentPagerAdapter(getFragmentManager())
	{
		@Override
		public Fragment getItem(int position)
		{
			// Position 1 is the mine page; any other position, including 0, builds the home page.
			switch (position)
			{
				case 1:
					return MineFragment.newInstance(getActivityContext());

				default:
				case 0:
					return HomeFragment.newInstance(getActivityContext());
			}
		}

		@Override
		public int getCount()
		{
			return 2;
		}

		@Override
		public int getItemPosition(@NonNull Object object)
		{
			// Side effect used by loadData: load runs on each fragment the pager checks, while the
			// position itself is still left to the superclass.
			if (object instanceof ILoadable)
			{
				((ILoadable) object).load();
			}

			return super.getItemPosition(object);
		}
	};
	private final RedirectRouter redirectRouter = new RedirectRouter()
	{
		@Override
		protected boolean handleIntent(@NonNull Intent intent)
		{
			return LaunchHelper.launch(getActivityContext(), intent);
		}
	};
	@Inject
	MiAccountHelper mAccountHelper;
	private MiAccountHelper.CallbackHandle accountCallback;
	private IInjector injector;

	private void handleHttpsLink(@NonNull Intent intent)
	{
		final Uri uri = intent.getData();
		// Only https data URIs are opened, wrapped in a web intent; other intents are left as they
		// are.
		if (uri != null && "https".equals(uri.getScheme()))
		{
			LaunchHelper.launch(getActivityContext(), Utils.buildWebIntent(getActivityContext(), uri.toString()));
		}
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_home;
	}

	@Override
	protected void handleIntent(@NonNull Intent intent)
	{
		super.handleIntent(intent);

		// Only an intent the router does not take falls back to the https check.
		if (!redirectRouter.route(intent))
		{
			handleHttpsLink(intent);
		}
	}

	@Override
	public void inject(@NonNull Object object)
	{
		// The provider-aware injector is built on first use and reused for every later object.
		if (injector == null)
		{
			injector = Injector.getGlobal().withProviders(this);
		}

		injector.inject(object);
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(newBase);
		Injector.getGlobal().inject(this);
	}

	@Override
	protected void initView(Bundle savedInstanceState)
	{
		final ViewPager container = findViewById(R.id.view_pager);
		container.setAdapter(pagerAdapter);

		new IndicatorHelper(findViewById(R.id.indicator))
				.setDoubleClickListener(doubleClickListener)
				.setSmoothScroll(false)
				.setViewPager(container);

		accountCallback = mAccountHelper.requestLogin(this);
	}

	@Override
	public void loadData()
	{
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	protected boolean shouldSkipTracking()
	{
		// BaseActivity's resume and pause tracking is skipped for this container page.
		return true;
	}

	@NonNull
	@Override
	public String getPageName()
	{
		return "HomeContainer";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// accountCallback is null until initView has requested login, hence the check.
		if (accountCallback != null)
		{
			accountCallback.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onReceive(Msg msg)
	{
		// Reports every message as not handled.
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (accountCallback != null)
		{
			accountCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
