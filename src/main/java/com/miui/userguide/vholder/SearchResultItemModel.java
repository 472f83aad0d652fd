/*
 * Describes a search result for the list. Subclasses supply the text and the action, while the
 * view type is fixed to the search result entry of ViewRegister and the tracking signature is
 * fixed to the item id.
 */
package com.miui.userguide.vholder;

import android.text.SpannableString;

import com.miui.vip.comm.ITyped;

public abstract class SearchResultItemModel extends BaseViewModel implements ITyped {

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
     * 描述信息
     */
    public abstract SpannableString getDesc();

    /**
     * 标题
     */
    public abstract SpannableString getTitle();

    /**
     * 获取布局的点击事件
     */
    public abstract String getAction();

    public abstract String getPlainTitle();

    public abstract boolean isDescHidden();

    /**
     * This is tied to the enum's ordinal, so reordering ViewRegister changes the type.
     */
    @Override
    public int getType() {
        return ViewRegister.SEARCH_RESULT_ITEM.ordinal();
    }
}
