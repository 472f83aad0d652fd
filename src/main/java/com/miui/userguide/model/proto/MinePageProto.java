/*
 * Mutable holder for the mine page's upvote and footmark strings and its push-opened flag, with
 * equality and hashing over all three.
 */
package com.miui.userguide.model.proto;

import com.xiaomi.retrofit.futurecall.IData;

public class MinePageProto implements IData {
    String upvote;
    String footmark;
    boolean pushOpened;

    public String getUpvote() {
        return upvote;
    }

    public String getFootmark() {
        return footmark;
    }

    public boolean isPushOpened() {
        return pushOpened;
    }

    /**
     * Setters change fields that equals and hashCode read, so an instance must not be changed
     * while it is a key in a hash-based collection.
     */
    public void setUpvote(String upvote) {
        this.upvote = upvote;
    }

    public void setFootmark(String footmark) {
        this.footmark = footmark;
    }

    public void setPushOpened(boolean pushOpened) {
        this.pushOpened = pushOpened;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (this == obj) {
            equals = true;
        } else if (obj instanceof MinePageProto) {
            MinePageProto proto = (MinePageProto) obj;
            equals = pushOpened == proto.pushOpened;
            equals = equals && (upvote != null ? upvote.equals(proto.upvote) : proto.upvote == null);
            equals = equals && (footmark != null ? footmark.equals(proto.footmark) : proto.footmark == null);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        int result = upvote != null ? upvote.hashCode() : 0;
        result = result * 31 + (footmark != null ? footmark.hashCode() : 0);
        // Example: upvote and footmark null with pushOpened true give 0, then 0, then 0*31+1 = 1.
        result = result * 31 + (pushOpened ? 1 : 0);
        return result;
    }
}
