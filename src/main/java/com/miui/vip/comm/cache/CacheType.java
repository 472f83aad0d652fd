/*
 * Declares a source-only marker annotation with no members.
 */
package com.miui.vip.comm.cache;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CacheType {}
