package britevan.com.tiamdmimssecondopinion.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import britevan.com.tiamdmimssecondopinion.Activities.DoctorSearchActivity;
import britevan.com.tiamdmimssecondopinion.Activities.InboxListActivity;
import britevan.com.tiamdmimssecondopinion.Activities.MeetingsActivity;
import britevan.com.tiamdmimssecondopinion.R;

/**
 * What the navigation drawer of the screens does: its count badges and moving between screens.
 */
public class MenuActions {

    /**
     * Hides the drawer's count badges until the counts come.
     */
    public static void initialSetUp(Activity activity) {
        activity.findViewById(R.id.text_inbox_count_drawer).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.text_meetings_count_drawer).setVisibility(View.INVISIBLE);
    }

    /**
     * Shows each count in the drawer; a count of "0" stays hidden.
     */
    public static void setInboxMeetingsCount(Activity activity, String unreadMessageCount, String meetingsCount) {
        setCount(activity.findViewById(R.id.text_inbox_count_drawer), unreadMessageCount);
        setCount(activity.findViewById(R.id.text_meetings_count_drawer), meetingsCount);
    }

    /**
     * Shows the count on its badge; a count of "0" hides the badge.
     */
    public static void setCount(TextView textCount, String count) {
        if (!count.contentEquals("0")) {
            textCount.setVisibility(View.VISIBLE);
            textCount.setText(count);
        } else {
            textCount.setVisibility(View.INVISIBLE);
        }
    }

    public static void startInboxActivity(Context context, Activity activity, DrawerLayout drawer) {
        startActivity(context, activity, drawer, InboxListActivity.class);
    }

    public static void startMeetingsActivity(Context context, Activity activity, DrawerLayout drawer) {
        startActivity(context, activity, drawer, MeetingsActivity.class);
    }

    public static void startDoctorSearchActivity(Context context, Activity activity, DrawerLayout drawer) {
        startActivity(context, activity, drawer, DoctorSearchActivity.class);
    }

    /**
     * Closes the drawer, opens the screen and finishes the one it leaves.
     */
    private static void startActivity(Context context, Activity activity, DrawerLayout drawer, Class<?> screen) {
        drawer.closeDrawer(GravityCompat.START);

        Intent intent = new Intent(context, screen);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
