/*
 * Abstract model of one record row: subclasses supply the fields, and this base class derives the
 * warning flag, the signature text and the view type from them.
 */
package com.miui.userguide.vholder;

import com.miui.vip.comm.ITyped;

/**
 * A footmark or upvote record row. State 0 is a plain record and 1 a completed one; any other
 * state carries a warning.
 */
public abstract class RecordItemModel extends BaseViewModel implements ITyped {

    public abstract int getState();

    public abstract String getId();

    public abstract String getContentId();

    public abstract String getTitle();

    public abstract String getDesc();

    public abstract boolean isCompleted();

    public abstract String getAction();

    public boolean showWarning() {
        // Example: state 2 with isCompleted false shows a warning. State 0, or any state once
        // isCompleted is true, does not.
        return getState() != 0 && !isCompleted();
    }

    @Override
    public String getSignatureText() {
        // The row's id alone is its signature text.
        return getId();
    }

    @Override
    public int getType() {
        // Every record row reports the same view type, the RECORD_ITEM ordinal, so reordering
        // ViewRegister changes this number.
        return ViewRegister.RECORD_ITEM.ordinal();
    }
}
