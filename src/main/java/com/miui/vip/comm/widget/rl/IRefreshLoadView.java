/*
 * Callbacks an implementing view receives: a float drag percent and an int state code.
 */
package com.miui.vip.comm.widget.rl;

public interface IRefreshLoadView {

	void onDragPercentChange(float percent);

	void onStateChange(int state);
}
