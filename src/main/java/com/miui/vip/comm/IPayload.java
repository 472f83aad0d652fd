/*
 * Single operation that applies itself to a given list of objects.
 */
package com.miui.vip.comm;

import java.util.List;

/**
 * 载荷接口，用于载荷选择
 */
public interface IPayload {

    void apply(List<Object> data);

}
