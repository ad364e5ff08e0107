package britevan.com.tiamdmimssecondopinion.Enums;

/**
 * Where the doctor stands with the meeting last joined from the meetings list.
 */
public enum ZoomMeetingStatus {
    IDLE, CONNECTED, DISCONNECTED
}
