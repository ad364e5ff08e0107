/*
 * Stand-in for Zoom's meeting options (see ZoomSDK): the one option the app sets.
 */
package us.zoom.sdk;

public class MeetingOptions {

    public boolean no_driving_mode;
}
