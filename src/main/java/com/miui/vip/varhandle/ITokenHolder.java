/*
 * Generic interface over key and value types, declaring no members.
 */
package com.miui.vip.varhandle;

public interface ITokenHolder<K, V> {

}
