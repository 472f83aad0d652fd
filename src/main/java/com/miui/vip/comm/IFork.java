/*
 * Generic interface with two type parameters that declares no methods.
 */
package com.miui.vip.comm;

public interface IFork<T, K> {
}
