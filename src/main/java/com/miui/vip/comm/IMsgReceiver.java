/*
 * Receives a message of a Msg subtype and returns a boolean result.
 */
package com.miui.vip.comm;

public interface IMsgReceiver<M extends Msg> {
    boolean onReceive(M m);
}
