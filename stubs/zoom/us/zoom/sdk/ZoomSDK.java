/*
 * Stand-in for Zoom's meeting SDK, with only the members the app calls. It joins no meeting:
 * the meeting service records the meeting asked for and answers success.
 */
package us.zoom.sdk;

import android.content.Context;

public class ZoomSDK {

    private static ZoomSDK instance;

    private boolean initialized;
    private final MeetingService meetingService = new MeetingService();

    public static synchronized ZoomSDK getInstance() {
        if (instance == null) {
            instance = new ZoomSDK();
        }
        return instance;
    }

    public void initialize(Context context) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public MeetingService getMeetingService() {
        return initialized ? meetingService : null;
    }
}
