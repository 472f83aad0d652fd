package com.miui.userguide.vholder;

import com.miui.vip.comm.ITyped;

public abstract class SearchRecommendItemModel extends BaseViewModel implements ITyped {

    /**
     * 模型 ID
     */
    public abstract String getId();

    /**
     * Id of the search item; it is also the tracking signature.
     */
    public abstract String getItemId();

    @Override
    public String getSignatureText() {
        return getItemId();
    }

    /**
     * 获取布局的点击事件
     */
    public abstract String getAction();

    /**
     * 名称
     */
    public abstract String getTitle();

    @Override
    public int getType() {
        // Enum ordinal used as the view type. ViewRegister maps it back to
        // SearchRecommendItemHolder.
        return ViewRegister.SEARCH_RECOMMEND_ITEM.ordinal();
    }
}
