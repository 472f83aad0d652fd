/*
 * Base for paged fragments that loads data only after the user notice is agreed and tracks the
 * page only while the fragment is user-visible. Agreement is read in lazyLoad or set by load. Each
 * resume while visible calls loadData again, so loadData may run more than once and should
 * tolerate repeats.
 */
package com.miui.userguide;

import com.miui.userguide.track.ITrackPage;
import com.miui.userguide.track.TrackingManager;
import com.miui.userguide.util.UserNoticeUtil;
import com.miui.vip.comm.Env;
import com.miui.vip.comm.widget.PageFragment;

public abstract class BasePageFragment extends PageFragment implements ILoadable, ITrackPage
{
	private boolean noticeAccepted;
	private boolean pendingStart;
	private boolean tracked;

	private void startTracking()
	{
		pendingStart = false;
		TrackingManager manager = Env.get("tracking_mgr");
		manager.trackFragment(this, null);
		tracked = true;
	}

	private void stopTracking()
	{
		// The tracked flag makes reset happen only after a matching trackFragment call.
		if (tracked)
		{
			TrackingManager manager = Env.get("tracking_mgr");
			manager.reset();
			tracked = false;
		}
	}

	@Override
	protected void lazyLoad()
	{
		super.lazyLoad();
		noticeAccepted = UserNoticeUtil.isAgreed();

		if (noticeAccepted)
		{
			loadData();
		}
	}

	@Override
	public final void load()
	{
		noticeAccepted = true;

		if (isUserVisible())
		{
			loadData();
		}
	}

	protected abstract void loadData();

	@Override
	protected void onReleased()
	{
		super.onReleased();
		stopTracking();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (isUserVisible())
		{
			stopTracking();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (pendingStart || isUserVisible())
		{
			startTracking();
		}

		if (noticeAccepted && isUserVisible())
		{
			loadData();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser)
		{
			if (getActivity() == null)
			{
				// Not attached to an activity yet, so tracking is deferred; pendingStart makes the
				// next onResume start it.
				pendingStart = true;
			}
			else
			{
				startTracking();
			}
		}
		else
		{
			stopTracking();
		}
	}
}
