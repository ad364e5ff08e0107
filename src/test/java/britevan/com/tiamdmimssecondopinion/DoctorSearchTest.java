/*
 * Checks the doctor search screen. The list leaves out the logged-in doctor. A comma-separated
 * search keeps only doctors matching every term, ignoring case. A tap opens the conversation with
 * that doctor. Searching with no fetched list shows the no-data text, and a fetched list survives
 * screen rotation without the server.
 */
package britevan.com.tiamdmimssecondopinion;

import android.view.View;

import org.junit.Test;

import britevan.com.tiamdmimssecondopinion.Activities.InboxActivity;
import britevan.com.tiamdmimssecondopinion.Models.Doctor;
import britevan.com.tiamdmimssecondopinion.Models.InboxUser;

import static org.junit.Assert.assertEquals;

public class DoctorSearchTest extends AppTest {

    /**
     * Reads the adapter's Doctor object for the row and formats it as "name / qualification" for
     * the assertions.
     */
    private String doctor(int row) {
        Doctor doctor = (Doctor) ((android.widget.ListView) app.view("listDoctors")).getAdapter().getItem(row);
        return doctor.getName() + " / " + doctor.getQualification();
    }

    @Test
    public void listsTheOtherDoctors() {
        logIn("ann", "ann123");
        app.step("click button_doctor_search_home");

        // Ann sees two doctors, so her own entry is not among them.
        assertEquals(2, rows("listDoctors"));
        assertEquals("Dr. Raj Kumar / MBBS, MS Orthopaedics", doctor(0));
        assertEquals("Dr. Mia Chen / MBBS, DM Neurology", doctor(1));
    }

    @Test
    public void searchKeepsDoctorsHoldingEveryWord() {
        logIn("ann", "ann123");
        app.step("click button_doctor_search_home");

        // Both doctors hold "MBBS", but only Mia Chen also holds "Neuro", which shows that every
        // term must match and that case is ignored.
        app.step("type etSearch mbbs,neuro");
        assertEquals(1, rows("listDoctors"));
        assertEquals("Dr. Mia Chen / MBBS, DM Neurology", doctor(0));
        assertEquals(View.INVISIBLE, app.view("text_no_data_doctor_search").getVisibility());

        // No doctor holds both "raj" and "neuro", so the list is empty and the no-data text shows.
        app.step("type etSearch raj,neuro");
        assertEquals(0, rows("listDoctors"));
        assertEquals(View.VISIBLE, app.view("text_no_data_doctor_search").getVisibility());
    }

    @Test
    public void tapOpensConversationWithThatDoctor() {
        logIn("ann", "ann123");
        app.step("click button_doctor_search_home");

        app.step("pick listDoctors 1");

        assertEquals(InboxActivity.class, app.top().getClass());
        InboxUser user = app.top().getIntent().getParcelableExtra("inboxUser");
        // The InboxUser extra carries the tapped doctor's server id and name.
        assertEquals("3", user.getFromId());
        assertEquals("Dr. Mia Chen", user.getName());
    }

    @Test
    public void searchBeforeAnyListArrivesFindsNoDoctors() {
        logIn("ann", "ann123");
        // The server is stopped before the screen opens, so no list ever arrives and a search has
        // nothing to match.
        server.stop();
        app.step("click button_doctor_search_home");

        app.step("type etSearch raj");
        assertEquals(0, rows("listDoctors"));
        assertEquals(View.VISIBLE, app.view("text_no_data_doctor_search").getVisibility());
    }

    @Test
    public void rotatedScreenKeepsDoctorsToSearch() {
        logIn("ann", "ann123");
        app.step("click button_doctor_search_home");
        // The server is stopped only after the list has loaded. Raj is still found after the
        // activity is recreated, so the list survives recreation without another fetch.
        server.stop();

        app.step("rotate");
        app.step("type etSearch raj");
        assertEquals(1, rows("listDoctors"));
        assertEquals("Dr. Raj Kumar / MBBS, MS Orthopaedics", doctor(0));
    }
}
