/*
 * Holds one message of a conversation and makes it Parcelable so it can be passed between screens.
 * Besides the text and date, it keeps the isme flag and the sender and receiver. The Parcel
 * constructor reads six values in the same order that writeToParcel writes them, with the boolean
 * carried as a byte. Both constructors and all setters only store values; nothing is checked or
 * converted.
 */
package britevan.com.tiamdmimssecondopinion.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message of a conversation. For a message being sent, messageId holds the addressee's id.
 */
public class InboxMessage implements Parcelable {

    private String messageId;
    /**
     * Parceled as one byte: 1 for true and 0 for false.
     */
    private boolean isme;
    private String sender;
    private String receiver;
    private String message;
    /**
     * Kept as a String and never parsed here.
     */
    private String date;

    public InboxMessage() {
    }

    /**
     * Arguments follow the field order.
     */
    public InboxMessage(String messageId, boolean isme, String sender, String receiver, String message, String date) {
        this.messageId = messageId;
        this.isme = isme;
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
        this.date = date;
    }

    /**
     * Reads back in the write order: messageId, the isme byte, sender, receiver, message, date.
     * Any nonzero byte gives true.
     */
    protected InboxMessage(Parcel in) {
        messageId = in.readString();
        isme = in.readByte() != 0;
        sender = in.readString();
        receiver = in.readString();
        message = in.readString();
        date = in.readString();
    }

    /**
     * Required by Parcelable so Android can rebuild InboxMessage objects and arrays.
     */
    public static final Creator<InboxMessage> CREATOR = new Creator<InboxMessage>() {
        @Override
        public InboxMessage createFromParcel(Parcel in) {
            return new InboxMessage(in);
        }

        @Override
        public InboxMessage[] newArray(int size) {
            return new InboxMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        // Written as a byte so the constructor above can read it back with readByte.
        dest.writeByte((byte) (isme ? 1 : 0));
        dest.writeString(sender);
        dest.writeString(receiver);
        dest.writeString(message);
        dest.writeString(date);
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * The getter for isme keeps that spelling.
     */
    public boolean getIsme() {
        return isme;
    }

    public void setIsme(boolean isme) {
        this.isme = isme;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
