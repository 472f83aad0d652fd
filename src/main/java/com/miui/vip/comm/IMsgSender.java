/*
 * Interface typed by a Msg subtype that declares no methods.
 */
package com.miui.vip.comm;

public interface IMsgSender<M extends Msg> {
}
