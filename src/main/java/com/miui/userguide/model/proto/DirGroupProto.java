/*
 * Named group whose items are DirProto entries, with GroupProto equality and hashing.
 */
package com.miui.userguide.model.proto;

public class DirGroupProto extends GroupProto<DirProto> {
}
