/*
 * Directory-tree item that adds a directory flag and a content id to the shared proto fields, and
 * folds both into equality and hashing.
 */
package com.miui.userguide.model.proto;

public class DirProto extends BaseProto<DirProto> {
    boolean isDir;
    String contentId;

    public String getContentId() {
        return contentId;
    }

    public boolean isDir() {
        return isDir;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (this == obj) {
            equals = true;
        } else if (obj instanceof DirProto && super.equals(obj)) {
            DirProto proto = (DirProto) obj;
            equals = isDir == proto.isDir;
            equals = equals && (contentId != null ? contentId.equals(proto.contentId) : proto.contentId == null);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode() * 31;
        // Example: super hash 1, isDir true and contentId null give 31, then (31+1)*31 = 992, then
        // 992.
        result = (result + (isDir ? 1 : 0)) * 31;
        result = result + (contentId != null ? contentId.hashCode() : 0);
        return result;
    }
}
