/*
 * Search result or recommendation entry that adds a content id to the shared proto fields, used in
 * equality and hashing.
 */
package com.miui.userguide.model.proto;

public class SearchItemProto extends BaseProto<SearchItemProto> {
    String contentId;

    public String getContentId() {
        return contentId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = true;
        if (this != obj) {
            if (!(obj instanceof SearchItemProto)) {
                equals = false;
            } else if (!super.equals(obj)) {
                equals = false;
            } else {
                SearchItemProto proto = (SearchItemProto) obj;
                equals = contentId != null ? contentId.equals(proto.contentId) : proto.contentId == null;
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // The base hash is shifted by 31 so contentId adds to it; a null contentId adds 0.
        int result = super.hashCode() * 31;
        result = result + (contentId != null ? contentId.hashCode() : 0);
        return result;
    }
}
