/*
 * Pairs a user id with the kind of user list being shown and carries both through Parcels. The id
 * ME_ID marks the current user. toString maps the kind to a lowercase label, giving unknown for
 * null.
 */
package com.velvador.photostudio.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
    public static final String EXTRA = "user_action";
    public static final int ME_ID = -2;
    public final Kind kind;
    public final int userId;

    public UserInfo(Kind kind, int userId) {
        this.kind = kind;
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isMe() {
        return userId == ME_ID;
    }

    @Override
    public String toString() {
        if (kind == null) {
            return "unknown";
        }
        switch (kind) {
            case ACTIVITY: return "activity";
            case FOLLOWERS: return "followers";
            case FOLLOWING: return "following";
            default: return "unknown";
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null kind is written as -1 and read back as null. Other kinds are written as enum
        // ordinals, so reordering Kind changes how stored parcels decode.
        dest.writeInt(kind == null ? -1 : kind.ordinal());
        dest.writeInt(userId);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Reads kind and then userId, the same order writeToParcel uses.
     */
    public UserInfo(Parcel in) {
        int tmpKind = in.readInt();
        this.kind = tmpKind == -1 ? null : Kind.values()[tmpKind];
        this.userId = in.readInt();
    }

    public enum Kind {
        ACTIVITY,
        FOLLOWERS,
        FOLLOWING,
    }
}
