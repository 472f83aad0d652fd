package com.miui.vip.comm;

/**
 * 分发action的标记接口
 *
 */
public interface IDispatchAnchorAction {
}
