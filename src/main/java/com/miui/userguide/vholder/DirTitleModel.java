/*
 * Model for a title row whose view type is fixed to the DIR_TITLE ordinal.
 */
package com.miui.userguide.vholder;

import com.miui.vip.comm.ITyped;

public abstract class DirTitleModel extends BaseViewModel implements ITyped {
    public abstract String getTitle();

    @Override
    public final int getType() {
        return ViewRegister.DIR_TITLE.ordinal();
    }
}
