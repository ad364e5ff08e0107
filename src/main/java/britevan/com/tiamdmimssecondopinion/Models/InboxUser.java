/*
 * Holds one row of the inbox: the other doctor's name, id and photo URL, the last message,
 * lastSeen and the unread count. It is Parcelable so a row can be passed to another screen. The
 * Parcel constructor and writeToParcel handle the six strings in the same order. No values are
 * checked or converted, so every field may be null.
 */
package britevan.com.tiamdmimssecondopinion.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A conversation of the inbox list: the other doctor and the last message exchanged.
 */
public class InboxUser implements Parcelable {

    private String name;
    /**
     * The id that getInboxMessage in HttpConnection takes as from_id.
     */
    private String fromId;
    private String lastMessage;
    private String photo;
    private String lastSeen;
    /**
     * Kept as text, not a number, so compare it as a string, for example against "0".
     */
    private String unreadMessageCount;

    public InboxUser() {
    }

    /**
     * The order must match writeToParcel: name, fromId, lastMessage, photo, lastSeen,
     * unreadMessageCount.
     */
    protected InboxUser(Parcel in) {
        name = in.readString();
        fromId = in.readString();
        lastMessage = in.readString();
        photo = in.readString();
        lastSeen = in.readString();
        unreadMessageCount = in.readString();
    }

    /**
     * Required by Parcelable so Android can rebuild InboxUser objects and arrays.
     */
    public static final Creator<InboxUser> CREATOR = new Creator<InboxUser>() {
        @Override
        public InboxUser createFromParcel(Parcel in) {
            return new InboxUser(in);
        }

        @Override
        public InboxUser[] newArray(int size) {
            return new InboxUser[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because only strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(fromId);
        dest.writeString(lastMessage);
        dest.writeString(photo);
        dest.writeString(lastSeen);
        dest.writeString(unreadMessageCount);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(String unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }
}
