/*
 * Declares a single method that returns a signature string chosen by the implementer.
 */
package com.miui.userguide.track;

public interface ISignature {
    String signature();
}
