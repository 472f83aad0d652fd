/*
 * Public abstract subclass of ReferenceVarHandle that adds no members.
 */
package com.miui.vip.varhandle;

public abstract class WeakVarHandle<T> extends ReferenceVarHandle<T> {
}
