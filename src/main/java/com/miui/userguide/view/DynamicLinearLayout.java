package com.miui.userguide.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.vip.comm.helper.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 可动态添加View
 * <p>
 * 通过Adapter类动态添加View，适合子View数量不多的情形。
 */
public class DynamicLinearLayout extends LinearLayout implements DynamicLinearLayoutAdapter.DataSetObserver {

    private static final String TAG = "DynamicLinearLayout";
    /**
     * Threshold in milliseconds for one onChanged pass. A slower pass logs a warning, but only if
     * it created no new views.
     */
    private static final long WARNING_TIME_COST = 16; // ms

    /**
     * Holds the first view ever created for each position. It only grows, and its entries go back
     * to getView as convertView, including views trimmed from the layout.
     */
    private List<View> mConvertViewCache = new ArrayList<View>();
    private DynamicLinearLayoutAdapter mAdapter;
    private OnItemClickListener mListener;

    public DynamicLinearLayout(Context context) {
        this(context, null);
    }

    public DynamicLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The position is captured when the listener is set, so this must run again whenever children
     * are rebound. onChanged and setOnItemClickListener both do that.
     */
    private void setOnClickListenerForItem(View itemView, final int position) {
        // With no listener, any item listener set earlier stays attached. The null check at click
        // time keeps it from doing anything.
        if (mListener == null) {
            return;
        }

        // 默认设置点击事件监听器
        itemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // mListener is read at click time, so clearing it later disables clicks without
                // touching the items.
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            }
        });
    }

    /**
     * 获取Adapter
     *
     * @return 数据适配器，仅供数据更新
     */
    public DynamicLinearLayoutAdapter getAdapter() {
        return mAdapter;
    }

    /*
     * （non-Javadoc）
     *
     * @see com.miui.userguide.view.DynamicLinearLayoutAdapter.DataSetObserver#onChanged()
     */
    @Override
    public void onChanged() {
        long startTime = System.currentTimeMillis();
        // 移除多余的子View
        if (mAdapter.getCount() < getChildCount()) {
            // Trimming first keeps the remaining children at indices 0..count-1, matching adapter
            // positions. For example, 5 children and a count of 3 removes 2 views from index 3.
            removeViews(mAdapter.getCount(), getChildCount() - mAdapter.getCount());
        }

        // Stays true only if every position reused a cached view, so the timing warning covers
        // rebinding alone.
        boolean canReuse = true;
        // 创建子View
        for (int position = 0; position < mAdapter.getCount(); position++) {
            View itemView;
            // Position i always uses cache slot i. New views are appended, so the cache index
            // stays equal to the position.
            if (position < mConvertViewCache.size()) {
                itemView = mAdapter.getView(position, mConvertViewCache.get(position));
            } else {
                itemView = mAdapter.getView(position, null);
                mConvertViewCache.add(itemView);
                canReuse = false;
            }
            setOnClickListenerForItem(itemView, position);

            // Attached views stay where they are, and detached ones (new or trimmed earlier) are
            // appended. Order holds because positions are walked in ascending order.
            if (itemView.getParent() == null) {
                addView(itemView);
            }
        }

        long timeCost = System.currentTimeMillis() - startTime;
        // Passes that created views are exempt from the warning.
        if (canReuse && timeCost > WARNING_TIME_COST) {
            Logger.logWarn(TAG, "do too many jobs in getView(), time cost: " + timeCost + "ms");
        }
    }

    /**
     * 设置数据适配器
     *
     * @param adapter 数据适配器，通过Adapter进行数据绑定
     * @see DynamicLinearLayoutAdapter
     */
    public void setAdapter(DynamicLinearLayoutAdapter adapter) {
        // A null adapter returns early and leaves the current children in place. The old adapter
        // is detached first, so its later notifications no longer reach this layout.
        if (mAdapter != null) {
            mAdapter.setDataSetObserver(null);
        }
        mAdapter = adapter;
        if (mAdapter == null) {
            return;
        }
        mAdapter.setDataSetObserver(this);
        // Builds or rebinds the children right away through onChanged.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 设置Item点击监听器
     *
     * @param listener Item点击监听器
     * @see OnItemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
        // 重新设置已有item点击监听
        for (int i = 0; i < getChildCount(); i++) {
            View itemView = getChildAt(i);
            setOnClickListenerForItem(itemView, i);
        }
    }

    /**
     * <p>
     * Interface definition for a callback to be invoked when an item has been clicked.
     */
    public interface OnItemClickListener {
        /**
         * Called when an Item has been clicked.
         *
         * @param position The item position clicked
         */
        void onItemClick(int position);
    }
}
