/*
 * Package-private base adding nothing to VarHandle; SoftVarHandle and WeakVarHandle extend it.
 */
package com.miui.vip.varhandle;

abstract class ReferenceVarHandle<T> extends VarHandle<T> {
}
