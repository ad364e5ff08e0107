package britevan.com.tiamdmimssecondopinion.Classes;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import britevan.com.tiamdmimssecondopinion.R;
import us.zoom.sdk.ZoomSDK;

/**
 * The application: holds the saved session ("sessionId", "doctorName", "doctorImage") and the
 * signed-in doctor, and sets up the server address and Zoom's SDK at start.
 */
public class TiaMDApp extends Application {

    public static Context appContext;
    public static SharedPreferences mPref;
    public static String sessionID = "";
    public static String doctorName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        HttpConnection.TIAMD_SERVER_URL = getString(R.string.server_url);

        // Meetings are joined through Zoom's SDK, which must be initialized once before use
        ZoomSDK.getInstance().initialize(this);
    }
}
