// Stand-in for Google Play games services (multiplayer): an invitation to a room.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A concrete class holding only two ids, while the library's Invitation is an interface whose
 * objects come from the service.
 */
public class Invitation implements Parcelable {
    private final String mInvitationId;
    private final String mRoomId;

    public Invitation(String invitationId, String roomId) {
        mInvitationId = invitationId;
        mRoomId = roomId;
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mInvitationId);
        out.writeString(mRoomId);
    }

    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        public Invitation createFromParcel(Parcel in) {
            return new Invitation(in.readString(), in.readString());
        }

        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
