/*
 * Record item proto adding a content id to the shared proto fields, compared and hashed after the
 * base fields.
 */
package com.miui.userguide.model.proto;

public class RecordProto extends BaseProto<RecordProto> {
    String contentId;

    public String getContentId() {
        return contentId;
    }

    /**
     * Returns the inherited state field, the same value the base getter gives.
     */
    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = true;
        if (this != obj) {
            if (!(obj instanceof RecordProto)) {
                equals = false;
            } else if (!super.equals(obj)) {
                equals = false;
            } else {
                RecordProto proto = (RecordProto) obj;
                equals = contentId != null ? contentId.equals(proto.contentId) : proto.contentId == null;
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Example: super hash 2 and contentId null give 2*31+0 = 62.
        int result = super.hashCode() * 31;
        result = result + (contentId != null ? contentId.hashCode() : 0);
        return result;
    }
}
