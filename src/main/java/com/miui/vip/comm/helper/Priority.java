/*
 * Marker annotation with no members, kept only in source.
 */
package com.miui.vip.comm.helper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Priority {
}
