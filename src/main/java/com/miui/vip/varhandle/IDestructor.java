/*
 * Marker interface with no members; VarHandle implements it.
 */
package com.miui.vip.varhandle;

public interface IDestructor {
}
