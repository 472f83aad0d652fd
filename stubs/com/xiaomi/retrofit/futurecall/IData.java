/*
 * Stand-in for the futurecall library: marker of the data classes that packs carry.
 */
package com.xiaomi.retrofit.futurecall;

public interface IData {
}
