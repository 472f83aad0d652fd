/*
 * Feed item proto that extends the shared proto fields with a content id used in equality and
 * hashing.
 */
package com.miui.userguide.model.proto;

public class FeedProto extends BaseProto<FeedProto> {
    String contentId;

    public String getContentId() {
        return contentId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = true;
        if (this != obj) {
            if (!(obj instanceof FeedProto)) {
                equals = false;
            } else if (!super.equals(obj)) {
                equals = false;
            } else {
                FeedProto proto = (FeedProto) obj;
                equals = contentId != null ? contentId.equals(proto.contentId) : proto.contentId == null;
            }
        }
        return equals;
    }
    @Override
    public int hashCode() {
        int result = super.hashCode() * 31;
        result = result + (contentId != null ? contentId.hashCode() : 0);
        return result;
    }
}
