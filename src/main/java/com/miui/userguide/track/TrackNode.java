package com.miui.userguide.track;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read from a class at runtime. token defaults to empty and enabled defaults to true.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TrackNode {
    String token() default "";
    boolean enabled() default true;
}
