/*
 * Holds the data for a directory row and its expanded state. Its view type is fixed to the
 * DIR_ITEM ordinal, and its signature is its id. The expanded flag starts false and lives in the
 * model so that it outlasts holder recycling.
 */
package com.miui.userguide.vholder;

import com.miui.userguide.model.proto.DirProto;
import com.miui.vip.comm.ITyped;

import java.util.List;

public abstract class DirItemModel extends BaseViewModel implements ITyped {

    /**
     * Id of the page; it is also the tracking signature.
     */
    public abstract String getId();

    @Override
    public String getSignatureText() {
        return getId();
    }

    public abstract String getTitle();

    public abstract String getImageUrl();

    public abstract List<DirProto> getChildren();

    public abstract String getAction();

    public abstract String getContentId();

    /**
     * 是否隐藏 标题底部的分割线
     */
    public abstract boolean isTitleDividerHidden();

    @Override
    public final int getType() {
        return ViewRegister.DIR_ITEM.ordinal();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Only records the state; a holder shows it on its next bind or click.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    private boolean expanded;
}
