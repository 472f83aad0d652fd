/*
 * Abstract class whose private constructor blocks instantiation and any subclassing from outside
 * its body.
 */
package com.miui.userguide;

public abstract class LocalService {
    private LocalService() {
    }
}
