/*
 * A ViewPager whose touch paging can be switched off. While the flag is false, both touch entry
 * points return false without calling the pager, so swipes are neither intercepted from children
 * nor turned into page moves.
 */
package com.miui.vip.comm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.miui.vip.comm.R;

public class ExViewPager extends ViewPager {

	private boolean mEnableScroll;

	public ExViewPager(Context context) {
		super(context);
		initView(context, null);
	}

	public ExViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	/**
	 * From XML the flag defaults to true when enable_scroll is absent. With the code-only
	 * constructor attrs is null, so the field keeps Java's default false until
	 * setEnableScroll(true) is called.
	 */
	private void initView(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExViewPager);
			mEnableScroll = a.getBoolean(R.styleable.ExViewPager_enable_scroll, true);
			a.recycle();
		}
	}

	public boolean isEnableScroll() {
		return mEnableScroll;
	}

	public void setEnableScroll(boolean enable) {
		this.mEnableScroll = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mEnableScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mEnableScroll && super.onTouchEvent(ev);
	}
}
