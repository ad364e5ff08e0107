/*
 * Checks the inbox list and a single conversation. Covered here are the per-sender preview and
 * unread badge, name search, the left and right layouts for received and own messages, whether a
 * sent message is kept by the server, empty and whitespace-only sends, clickable links in received
 * text, and a list that survives rotation. Messages are set up by other doctors logging in and
 * sending through AppTest.send.
 */
package britevan.com.tiamdmimssecondopinion;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import britevan.com.tiamdmimssecondopinion.Models.InboxMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InboxTest extends AppTest {

    /**
     * getChildAt indexes laid-out rows from the first visible one, which matches the adapter
     * position only while the list is scrolled to the top.
     */
    private View row(int position) {
        return ((ListView) app.view("list_inbox")).getChildAt(position);
    }

    private String message(View row) {
        return ((TextView) row.findViewById(R.id.txtMessage)).getText().toString();
    }

    @Test
    public void inboxListShowsPreviewUnreadCountAndSearchesByName() {
        // Ann and Mia each write to Raj, so Raj's inbox list has two senders.
        send("ann", 0, "Please review the knee MRI today");
        send("mia", 1, "Hi");
        logIn("raj", "raj123");

        app.step("click button_inbox_home");

        assertEquals(2, rows("list_inbox_list"));
        app.step("type etSearch ann");
        assertEquals(1, rows("list_inbox_list"));
        assertEquals("Dr. Ann Lee", text("textName_inbox_list"));
        // The preview keeps the first 20 characters, "Please review the kn", and appends "...".
        assertEquals("Please review the kn...", text("text_last_message_inbox_list"));
        assertEquals("1", text("text_unread_count_inbox_list"));
        assertEquals(View.VISIBLE, app.view("image_inbox_count_bg_inboxlist").getVisibility());

        // A name matching no sender empties the list and shows the no-data text.
        app.step("type etSearch zzz");
        assertEquals(View.VISIBLE, app.view("text_no_data_inbox_list").getVisibility());
    }

    @Test
    public void conversationShowsOwnAndReceivedMessagesInTheirLayouts() {
        // The "\\n" is a backslash-n in the step text, which AppHost's type step turns into a real
        // line break, as the next assertion expects.
        send("ann", 0, "Hello Raj\\nsecond line");
        logIn("raj", "raj123");
        app.step("click button_inbox_home");
        app.step("pick list_inbox_list 0");
        app.step("type edit_message_inbox Thanks Ann");
        app.step("click button_send_inbox");

        // The received message comes first and Raj's reply second, in sending order.
        View received = row(0), own = row(1);
        assertEquals("Hello Raj\nsecond line", message(received));
        assertEquals("Thanks Ann", message(own));
        int[] receivedRules = ((RelativeLayout.LayoutParams) received.findViewById(R.id.image_user_inbox).getLayoutParams()).getRules();
        int[] ownRules = ((RelativeLayout.LayoutParams) own.findViewById(R.id.image_user_inbox).getLayoutParams()).getRules();
        // getRules is indexed by rule verb, and a nonzero entry means the rule is set. Received
        // avatars sit on the left and own avatars on the right.
        assertTrue(receivedRules[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
        assertTrue(ownRules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
    }

    @Test
    public void sentMessageJoinsThreadAndServerKeepsIt() {
        logIn("ann", "ann123");
        app.step("click button_doctor_search_home");
        app.step("pick listDoctors 0");

        app.step("type edit_message_inbox See you at 5");
        app.step("click button_send_inbox");
        assertEquals(1, rows("list_inbox"));

        // Refreshing refetches the thread from the server. One message marked as Ann's own shows
        // that the server stored it.
        app.step("click image_refresh_inbox");
        assertEquals(1, rows("list_inbox"));
        InboxMessage kept = (InboxMessage) ((ListView) app.view("list_inbox")).getAdapter().getItem(0);
        assertEquals("See you at 5", kept.getMessage());
        assertTrue(kept.getIsme());
    }

    @Test
    public void emptyMessageSendsNothingAndRefusalShowsServerStatus() {
        logIn("ann", "ann123");
        app.step("click button_doctor_search_home");
        app.step("pick listDoctors 0");

        // With nothing typed, no request is made: no row appears and no toast is shown.
        app.step("click button_send_inbox");
        assertEquals(0, rows("list_inbox"));
        assertEquals(0, ShadowToast.shownToastCount());

        // The step's split keeps the trailing spaces as the text. This whitespace-only message is
        // sent, and the server's EMPTY MESSAGE reply is shown as a toast.
        app.step("type edit_message_inbox    ");
        app.step("click button_send_inbox");
        assertEquals(0, rows("list_inbox"));
        assertEquals("EMPTY MESSAGE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receivedMeetingLinkGetsLinkSpan() {
        send("ann", 0, "Join https://tiaconnect.zoom.us/j/81234567890");
        logIn("raj", "raj123");
        app.step("click button_inbox_home");
        app.step("pick list_inbox_list 0");

        Spanned text = (Spanned) ((TextView) row(0).findViewById(R.id.txtMessage)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Exactly one clickable span, starting at index 5, right after "Join ", so only the link
        // itself is clickable.
        assertEquals(5, text.getSpanStart(links[0]));
    }

    @Test
    public void rotatedInboxListKeepsUsersToSearch() {
        send("ann", 0, "Hello Raj");
        logIn("raj", "raj123");
        app.step("click button_inbox_home");
        // The server stops after the list loads, so the search after rotation can only use the
        // list kept across recreation.
        server.stop();

        app.step("rotate");
        app.step("type etSearch ann");
        assertEquals(1, rows("list_inbox_list"));
    }
}
