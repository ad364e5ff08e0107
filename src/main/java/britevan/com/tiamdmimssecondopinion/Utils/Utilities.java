package britevan.com.tiamdmimssecondopinion.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utilities {

    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The local date and time of an instant given in unix seconds, e.g. "15 Jan 2027 09:30 AM".
     */
    public static String getLastSeenDateTime(String unixSeconds) {
        return new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US)
                .format(new Date(Long.parseLong(unixSeconds) * 1000L));
    }

    /**
     * A meeting's scheduled time, "yyyy-MM-dd HH:mm:ss" in UTC, as local day, month, year and a
     * three-part time, e.g. "15 Jan 2027 03:00 PM IST". Text that isn't such a time comes back as it is.
     */
    public static String parseDateTime(String scheduledTime) {
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat("dd MMM yyyy hh:mm a z", Locale.US).format(serverFormat.parse(scheduledTime));
        } catch (ParseException e) {
            return scheduledTime;
        }
    }
}
