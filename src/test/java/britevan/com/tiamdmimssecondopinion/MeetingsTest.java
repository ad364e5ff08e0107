/*
 * Checks the meetings screen and the meeting-notes upload. Covered are the row fields, the
 * all-terms search, the no-meetings toast, joining through the meeting SDK, and returning to the
 * app opening the notes screen. Confirmed notes are uploaded as a PDF that the server stores, and
 * the test reads it back. Failures are also checked: an ended session toasts and opens login, and
 * a server that is gone toasts and stays on the notes screen. Stopping the server before or after
 * the list loads shows whether search works on a list kept across rotation. One test also reads a
 * PDFCreator file directly with iText.
 */
package britevan.com.tiamdmimssecondopinion;

import android.view.View;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.util.PdfResourceCounter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import britevan.com.tiamdmimssecondopinion.Activities.LoginActivity;
import britevan.com.tiamdmimssecondopinion.Activities.MeetingsActivity;
import britevan.com.tiamdmimssecondopinion.Activities.SendMeetingNotesActivity;
import britevan.com.tiamdmimssecondopinion.Classes.HttpConnection;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.Models.Meeting;
import britevan.com.tiamdmimssecondopinion.Utils.PDFCreator;
import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MeetingsTest extends AppTest {

    /**
     * Picking a meeting joins it through the SDK. "away" pauses and stops the app, then restarts
     * and resumes it, like returning from the meeting, which is when the notes screen opens.
     */
    private void openNotesOfFirstMeeting() {
        logIn("ann", "ann123");
        app.step("click button_meetings_home");
        app.step("pick listMeetings 0");
        app.step("away");
    }

    @Test
    public void listShowsMeetingsAndSearchNarrowsIt() {
        logIn("ann", "ann123");
        app.step("click button_meetings_home");

        assertEquals(2, rows("listMeetings"));
        // These fields come from the first meeting row: the id, the day and month split from its
        // date, and its duration in minutes.
        assertEquals("Meeting ID: 81234567890", text("text_meeting_name_meetings"));
        assertEquals("15", text("textDay_meetings"));
        assertEquals("Jan", text("textMonth_meetings"));
        assertEquals("30 Min", text("text_duration_meetings"));

        // Priya's meeting is in January, so "priya,feb" matches nothing, while "priya,jan" matches
        // that one meeting.
        app.step("type etSearch priya,feb");
        assertEquals(0, rows("listMeetings"));
        assertEquals(View.VISIBLE, app.view("text_no_data_meetings").getVisibility());
        app.step("type etSearch priya,jan");
        assertEquals(1, rows("listMeetings"));
    }

    @Test
    public void doctorWithoutMeetingsIsToldNoDataFound() {
        logIn("mia", "mia123");
        app.step("click button_meetings_home");

        // Mia has no meetings, so the server's empty answer is shown as this toast.
        assertEquals("No data found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapJoinsThroughSdkAndComingBackOpensNotes() {
        openNotesOfFirstMeeting();

        // The SDK was asked to join the meeting whose id is on the first row.
        assertEquals("81234567890", ZoomSDK.getInstance().getMeetingService().getJoinedMeetingNumber());
        assertEquals(SendMeetingNotesActivity.class, app.top().getClass());
        assertEquals("Meeting Id: 81234567890", text("text_meeting_id_send_notes"));
    }

    @Test
    public void confirmedNotesArriveAtServerAsPdfHoldingThem() throws Exception {
        openNotesOfFirstMeeting();
        app.step("type edit_title_meeting_send_notes Knee review");
        app.step("type edit_notes_meeting_send_notes Stable, repeat MRI in 6 weeks");

        app.step("click fab_send_notes");
        // The floating button only offers a snackbar, and the upload starts when its action is
        // clicked.
        app.step("click snackbar_action");

        assertEquals(MeetingsActivity.class, app.top().getClass());
        assertEquals("Meeting notes uploaded", ShadowToast.getTextOfLatestToast());
        // The server files uploads under a folder named for the patient, and exactly one file
        // arrived there.
        File[] stored = new File(uploads.getRoot(), "P1001").listFiles();
        assertEquals(1, stored.length);
        // Page 1's text must contain the typed title and notes and the logged-in doctor's name.
        String pdfText = PdfTextExtractor.getTextFromPage(new PdfReader(stored[0].getPath()), 1);
        assertTrue(pdfText, pdfText.contains("Knee review") && pdfText.contains("Stable, repeat MRI in 6 weeks")
                && pdfText.contains("Dr. Ann Lee"));
    }

    @Test
    public void uploadRefusedForEndedSessionToastsFailureAndOpensLogin() {
        openNotesOfFirstMeeting();
        // The session is ended directly on the server, so the upload that follows is refused with
        // an ended session.
        new HttpConnection(app.top()).signOut(TiaMDApp.sessionID, "sign_out");

        app.step("click fab_send_notes");
        app.step("click snackbar_action");

        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
        // After the refusal the app returns to login rather than staying on the notes screen.
        assertEquals(LoginActivity.class, app.top().getClass());
    }

    @Test
    public void resourceCounterCountsObjectsAndBytesOfPage() throws Exception {
        // Only the id is set, so the other meeting fields in the PDF are whatever a new Meeting
        // holds.
        Meeting meeting = new Meeting();
        meeting.setMeetingId("81234567890");
        PdfReader reader = new PdfReader(PDFCreator.createPDF("Dr. Ann Lee", "Title", "Notes", meeting));
        reader.setAppendable(true);
        PdfDictionary page = reader.getPageN(1);

        PdfResourceCounter counter = new PdfResourceCounter(page);

        // The page's resources hold at least two entries, and their length counted with a null
        // selection is positive.
        assertTrue(counter.getResources().size() >= 2);
        assertTrue(counter.getLength(null) > 0);
        // Passing the counter's own resource set gives zero.
        assertEquals(0, counter.getLength(counter.getResources()));
    }

    @Test
    public void searchBeforeAnyListArrivesFindsNoMeetings() {
        logIn("ann", "ann123");
        // The server is stopped before the screen opens, so no meetings list is ever received.
        server.stop();
        app.step("click button_meetings_home");

        app.step("type etSearch priya");
        assertEquals(0, rows("listMeetings"));
        assertEquals(View.VISIBLE, app.view("text_no_data_meetings").getVisibility());
    }

    @Test
    public void rotatedScreenKeepsMeetingsToSearch() {
        logIn("ann", "ann123");
        app.step("click button_meetings_home");
        // The list has already loaded here, so finding Priya after rotation shows it was kept
        // across recreation.
        server.stop();

        app.step("rotate");
        app.step("type etSearch priya");
        assertEquals(1, rows("listMeetings"));
    }

    @Test
    public void uploadWithServerGoneToastsConnectionFailure() {
        openNotesOfFirstMeeting();
        server.stop();

        app.step("click fab_send_notes");
        app.step("click snackbar_action");

        assertEquals("Connection to server failed", ShadowToast.getTextOfLatestToast());
        // On a connection failure the notes screen stays on top, unlike the ended-session case,
        // which opens login.
        assertEquals(SendMeetingNotesActivity.class, app.top().getClass());
    }
}
