/*
 * Holds one scheduled meeting and makes it Parcelable so it can be handed between screens. Besides
 * the id, host and join URL, it stores the duration and the date split into day, month, year and
 * time. All nine values are strings that are stored as given. The Parcel constructor reads them in
 * the same order that writeToParcel writes them.
 */
package britevan.com.tiamdmimssecondopinion.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A scheduled meeting. The host id is the patient's id that meeting notes are sent for.
 */
public class Meeting implements Parcelable {

    private String meetingId;
    private String hostName;
    private String hostId;
    /**
     * The address used to join the meeting; nothing here checks its form.
     */
    private String joinURL;
    /**
     * Kept as text with no unit attached here; parse it before doing any arithmetic.
     */
    private String meetingDuration;
    /**
     * The date parts are separate strings. Nothing here checks or joins them, so code that needs a
     * real date must parse and combine each part.
     */
    private String meetingDay;
    private String meetingMonth;
    private String meetingYear;
    private String meetingTime;

    public Meeting() {
    }

    /**
     * The order must match writeToParcel: meetingId, hostName, hostId, joinURL, duration, day,
     * month, year, time. A shift in either list would put values into the wrong fields without any
     * error.
     */
    protected Meeting(Parcel in) {
        meetingId = in.readString();
        hostName = in.readString();
        hostId = in.readString();
        joinURL = in.readString();
        meetingDuration = in.readString();
        meetingDay = in.readString();
        meetingMonth = in.readString();
        meetingYear = in.readString();
        meetingTime = in.readString();
    }

    /**
     * Required by Parcelable so Android can rebuild Meeting objects and arrays.
     */
    public static final Creator<Meeting> CREATOR = new Creator<Meeting>() {
        @Override
        public Meeting createFromParcel(Parcel in) {
            return new Meeting(in);
        }

        @Override
        public Meeting[] newArray(int size) {
            return new Meeting[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because only strings are written.
        return 0;
    }

    /**
     * Any field added to Meeting must be written here and read in the Parcel constructor at the
     * same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(meetingId);
        dest.writeString(hostName);
        dest.writeString(hostId);
        dest.writeString(joinURL);
        dest.writeString(meetingDuration);
        dest.writeString(meetingDay);
        dest.writeString(meetingMonth);
        dest.writeString(meetingYear);
        dest.writeString(meetingTime);
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getJoinURL() {
        return joinURL;
    }

    public void setJoinURL(String joinURL) {
        this.joinURL = joinURL;
    }

    public String getMeetingDuration() {
        return meetingDuration;
    }

    public void setMeetingDuration(String meetingDuration) {
        this.meetingDuration = meetingDuration;
    }

    public String getMeetingDay() {
        return meetingDay;
    }

    public void setMeetingDay(String meetingDay) {
        this.meetingDay = meetingDay;
    }

    public String getMeetingMonth() {
        return meetingMonth;
    }

    public void setMeetingMonth(String meetingMonth) {
        this.meetingMonth = meetingMonth;
    }

    public String getMeetingYear() {
        return meetingYear;
    }

    public void setMeetingYear(String meetingYear) {
        this.meetingYear = meetingYear;
    }

    public String getMeetingTime() {
        return meetingTime;
    }

    public void setMeetingTime(String meetingTime) {
        this.meetingTime = meetingTime;
    }
}
