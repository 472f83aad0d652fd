package com.miui.vip.comm;

public interface ITyped {
    /**
     * @return 类型
     */
    int getType();
}
