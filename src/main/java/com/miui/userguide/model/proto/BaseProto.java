/*
 * Self-typed proto base, so each subclass's sub list holds its own type.
 */
package com.miui.userguide.model.proto;

public class BaseProto<T extends BaseProto> extends Proto<T> {
}
