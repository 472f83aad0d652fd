/*
 * Package-private base of the item protos, holding the shared display fields, a state code and a
 * nested sub list. signature returns id, and equals and hashCode cover the same nine fields, so
 * equal objects hash alike. Subclasses add their own fields by calling super.equals and folding
 * super.hashCode into theirs.
 */
package com.miui.userguide.model.proto;

import android.support.annotation.NonNull;

import com.miui.userguide.track.ISignature;
import com.xiaomi.retrofit.futurecall.FutureCallHelper;
import com.xiaomi.retrofit.futurecall.IData;

import java.util.List;

class Proto<T extends IData> implements ISignature, IData {
    String id;
    String img;
    String title;
    String desc;
    String action;
    String stamp;
    int state;
    String status;
    List<T> sub;

    public String getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getAction() {
        return action;
    }

    public String getStamp() {
        return stamp;
    }

    public int getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Identity for ISignature is the id alone, so two protos with the same id but other differing
     * fields share a signature.
     */
    @Override
    public String signature() {
        return getId();
    }

    @NonNull
    public List<T> getSub() {
        return FutureCallHelper.nonNullList(sub);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (this == obj) {
            equals = true;
        } else if (obj instanceof BaseProto) {
            BaseProto proto = (BaseProto) obj;
            equals = state == proto.state;
            equals = equals && (id != null ? id.equals(proto.id) : proto.id == null);
            equals = equals && (img != null ? img.equals(proto.img) : proto.img == null);
            equals = equals && (title != null ? title.equals(proto.title) : proto.title == null);
            equals = equals && (desc != null ? desc.equals(proto.desc) : proto.desc == null);
            equals = equals && (action != null ? action.equals(proto.action) : proto.action == null);
            equals = equals && (stamp != null ? stamp.equals(proto.stamp) : proto.stamp == null);
            equals = equals && (status != null ? status.equals(proto.status) : proto.status == null);
            equals = equals && (sub != null ? sub.equals(proto.sub) : proto.sub == null);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = result * 31 + (img != null ? img.hashCode() : 0);
        result = result * 31 + (title != null ? title.hashCode() : 0);
        result = result * 31 + (desc != null ? desc.hashCode() : 0);
        result = result * 31 + (action != null ? action.hashCode() : 0);
        result = result * 31 + (stamp != null ? stamp.hashCode() : 0);
        // state is added as the raw int, so a state of 5 adds 5 before the next multiply by 31.
        result = result * 31 + state;
        result = result * 31 + (status != null ? status.hashCode() : 0);
        result = result * 31 + (sub != null ? sub.hashCode() : 0);
        return result;
    }
}
