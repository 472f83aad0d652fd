/*
 * Empty interface; it declares no methods for implementers to provide.
 */
package com.miui.vip.comm;

public interface IReleasable {
    /**
     * 占位接口,不对外暴露方法
     */
}
