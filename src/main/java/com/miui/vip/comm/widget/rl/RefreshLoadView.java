/*
 * A header view that inflates a tip label and a progress indicator into itself. Drag percentages
 * fade the tip and scale and turn the indicator, state codes pick the tip text and start or end a
 * spinner, and a completion message sets a final tip. The spinner animator is built on the first
 * start and reused, so stopping before any start does nothing.
 */
package com.miui.vip.comm.widget.rl;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.vip.comm.IMsgReceiver;
import com.miui.vip.comm.Msg;
import com.miui.vip.comm.R;

public class RefreshLoadView extends FrameLayout implements IMsgReceiver, IRefreshLoadView {
    /**
     * Message code handled by onReceive; its obj carries the tip as a String or a string resource
     * id.
     */
    public static final int MSG_COMPLETE = 1;

    private TextView mTip;
    private View mProgress;
    private ObjectAnimator mProgressAnim;

    public RefreshLoadView(Context context) {
        this(context, null);
    }

    public RefreshLoadView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshLoadView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInit(context, attrs, defStyleAttr);
    }

    private void onInit(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflating against this view without attaching yields layout params from the layout root,
        // which are copied onto this view before the layout is added as its child.
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_refresh_header, this, false);
        setLayoutParams(layout.getLayoutParams());
        addView(layout);
        mTip = findViewById(R.id.tip);
        mProgress = findViewById(R.id.loading_progress);
    }

    private void startProgressAnimation() {
        if (mProgressAnim == null) {
            // One turn from 0 to 359 degrees every 1200 ms, repeated forever at constant speed.
            mProgressAnim = ObjectAnimator.ofFloat(mProgress, "rotation", 0, 359);
            mProgressAnim.setRepeatCount(ObjectAnimator.INFINITE);
            mProgressAnim.setInterpolator(new LinearInterpolator());
            mProgressAnim.setRepeatMode(ObjectAnimator.RESTART);
            mProgressAnim.setDuration(1200);
        }

        mProgressAnim.start();
    }

    private void stopProgressAnimation() {
        if (mProgressAnim != null) {
            mProgressAnim.end();
        }
    }

    @Override
    public void onDragPercentChange(float percent) {
        // Only values above 1 are capped: percent 1.5 gives alpha and scale 1 but rotation 540
        // degrees, since rotation uses the raw value.
        float scale = percent > 1.f ? 1.f : percent;
        mTip.setAlpha(scale);
        mProgress.setScaleX(scale);
        mProgress.setScaleY(scale);
        mProgress.setRotation(percent * 360.f);
    }

    @Override
    public void onStateChange(int newState) {
        // Codes 20 and 10 end the spinner, then share the tip of 21 and 11; 23 and 13 start it;
        // other codes change nothing.
        switch (newState) {
            case 20:
                stopProgressAnimation();
                // falls through
            case 21:
                mTip.setText(R.string.pull_load);
                break;
            case 22:
                mTip.setText(R.string.relsease_loading);
                break;
            case 23:
                mTip.setText(R.string.loading);
                startProgressAnimation();
                break;

            case 10:
                stopProgressAnimation();
                // falls through
            case 11:
                mTip.setText(R.string.pull_refresh);
                break;
            case 12:
                mTip.setText(R.string.release_refresh);
                break;
            case 13:
                mTip.setText(R.string.refreshing);
                startProgressAnimation();
                break;
        }
    }

    @Override
    public boolean onReceive(Msg msg) {
        switch (msg.what) {
            case MSG_COMPLETE:
                // An Integer goes to setText as a string resource id; any other obj is rejected
                // and the spinner keeps running.
                if (msg.obj instanceof String) {
                    mTip.setText((String) msg.obj);
                } else if (msg.obj instanceof Integer) {
                    mTip.setText((Integer) msg.obj);
                } else {
                    return false;
                }
                stopProgressAnimation();
                return true;
        }
        return false;
    }
}
