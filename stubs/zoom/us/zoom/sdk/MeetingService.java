/*
 * Stand-in for Zoom's meeting service (see ZoomSDK): records the meeting asked for and answers
 * success (0); no meeting is joined.
 */
package us.zoom.sdk;

import android.content.Context;

public class MeetingService {

    private String joinedMeetingNumber;

    public int joinMeeting(Context context, String meetingNumber, String displayName, MeetingOptions options) {
        joinedMeetingNumber = meetingNumber;
        return 0;
    }

    /**
     * The number of the meeting last asked for, or null.
     */
    public String getJoinedMeetingNumber() {
        return joinedMeetingNumber;
    }
}
