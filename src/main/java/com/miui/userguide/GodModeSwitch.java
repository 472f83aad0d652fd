/*
 * Flips tracking exposure after seven clicks within two seconds and toasts the new state.
 */
package com.miui.userguide;

import android.os.SystemClock;
import android.view.View;

import com.miui.userguide.track.TrackNode;
import com.miui.userguide.track.TrackingManager;
import com.miui.userguide.util.ToastHelper;
import com.miui.vip.comm.Env;

import java.util.Arrays;

@TrackNode(enabled = false)
public class GodModeSwitch implements View.OnClickListener
{
	private final long[] clickTimes = new long[7];

	@Override
	public void onClick(View view)
	{
		final int last = clickTimes.length - 1;
		// Drop the oldest time so the array holds the last seven clicks.
		System.arraycopy(clickTimes, 1, clickTimes, 0, last);
		clickTimes[last] = SystemClock.uptimeMillis();
		final long duration = clickTimes[last] - clickTimes[0];

		// Example: clicks at 1000, 1200 … 2200 ms span 1200 ms and toggle; clearing the times
		// makes the next toggle need seven new clicks.
		if (duration > 0 && duration < 2000)
		{
			Arrays.fill(clickTimes, 0);
			final TrackingManager manager = Env.get("tracking_mgr");
			manager.setExposureEnabled(!manager.isExposureEnabled());

			final ToastHelper toastHelper = Env.get("toast_helper");
			toastHelper.showResource(R.string.god_mode_hint, manager.isExposureEnabled());
		}
	}
}
