/*
 * Checks the unread-inbox and meeting counts on the home screen and in the drawer, the drawer's
 * navigation, and logging out from the drawer. Counts come from the server, and an unread count of
 * zero is hidden rather than shown as "0". A message sent by another doctor raises Ann's unread
 * count to one on both home and drawer.
 */
package britevan.com.tiamdmimssecondopinion;

import android.view.View;

import org.junit.Test;

import britevan.com.tiamdmimssecondopinion.Activities.DoctorSearchActivity;
import britevan.com.tiamdmimssecondopinion.Activities.HomeActivity;
import britevan.com.tiamdmimssecondopinion.Activities.InboxListActivity;
import britevan.com.tiamdmimssecondopinion.Activities.LoginActivity;
import britevan.com.tiamdmimssecondopinion.Activities.MeetingsActivity;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;

import static org.junit.Assert.assertEquals;

public class HomeDrawerTest extends AppTest {

    @Test
    public void homeAndDrawerShowServerCountsAndHideZero() {
        logIn("ann", "ann123");
        // Ann starts with no unread messages, so the badge is hidden.
        assertEquals(View.INVISIBLE, app.view("text_inbox_count_home").getVisibility());
        assertEquals("2", text("text_meetings_count_home"));
        app.step("menu action_signout");

        // Raj's doctor row 0 reaches Ann, so after this send Ann has exactly one unread message.
        send("raj", 0, "Hello Ann");
        logIn("ann", "ann123");
        assertEquals(View.VISIBLE, app.view("text_inbox_count_home").getVisibility());
        assertEquals("1", text("text_inbox_count_home"));

        // The drawer's counts are read on the Meetings screen, so they must agree with home there.
        app.step("click button_meetings_home");
        assertEquals("1", text("text_inbox_count_drawer"));
        assertEquals("2", text("text_meetings_count_drawer"));
        assertEquals(View.VISIBLE, app.view("text_inbox_count_drawer").getVisibility());
    }

    @Test
    public void eachDrawerEntryOpensItsScreenAndLeavesTheOld() {
        logIn("ann", "ann123");
        app.step("click button_doctor_search_home");

        app.step("click nav_inbox_drawer");
        assertEquals(InboxListActivity.class, app.top().getClass());
        app.step("click nav_meetings_drawer");
        assertEquals(MeetingsActivity.class, app.top().getClass());
        app.step("click nav_doctor_search_drawer");
        assertEquals(DoctorSearchActivity.class, app.top().getClass());

        // A single back press returns to Home. This shows each drawer entry finished the previous
        // screen instead of stacking on it.
        app.step("back");
        assertEquals(HomeActivity.class, app.top().getClass());
    }

    @Test
    public void drawerLogOutSignsOut() {
        logIn("ann", "ann123");
        app.step("click button_inbox_home");

        app.step("click nav_logout_drawer");

        assertEquals(LoginActivity.class, app.top().getClass());
        // Logging out empties the stored session id.
        assertEquals("", TiaMDApp.mPref.getString("sessionId", ""));
    }
}
