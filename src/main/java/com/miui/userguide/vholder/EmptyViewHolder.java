/*
 * Holder that shows a fixed empty layout and ignores the bound data.
 */
package com.miui.userguide.vholder;

import com.miui.userguide.R;

public class EmptyViewHolder extends BaseViewHolder {
    @Override
    public int getLayoutId() {
        return R.layout.layout_empty;
    }

    @Override
    public void onBind(int pos, Object data) {
        // do nothing
    }
}
