/*
 * Makes a model's tracking signature its subclass's signature text.
 */
package com.miui.userguide.vholder;

import com.miui.userguide.track.ISignature;

abstract class BaseViewModel implements ISignature {
    public abstract String getSignatureText();

    @Override
    public String signature() {
        return getSignatureText();
    }
}
