/*
 * Checks the session life cycle. Covered are the splash routing on a stored session, saving the
 * session id, name and photo at login, wrong and empty credentials, sign-out clearing the stored
 * id while the server also refuses it, the login redirect on ALREADY LOGGED OUT, and toasts for an
 * unreachable server or missing network. Session state lives in both TiaMDApp's static fields and
 * its preferences, and several tests clear or restore one side to see where the app reads it from.
 */
package britevan.com.tiamdmimssecondopinion;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import britevan.com.tiamdmimssecondopinion.Activities.HomeActivity;
import britevan.com.tiamdmimssecondopinion.Activities.LoginActivity;
import britevan.com.tiamdmimssecondopinion.Classes.HttpConnection;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends AppTest {

    @Test
    public void splashOpensLoginWithoutSessionAndHomeWithOne() {
        assertEquals(LoginActivity.class, app.top().getClass());
        logIn("ann", "ann123");
        // Clearing only the in-memory id means the relaunch must restore it from preferences to
        // reach Home.
        TiaMDApp.sessionID = "";

        app.step("relaunch");
        app.step("wait 2");

        assertEquals(HomeActivity.class, app.top().getClass());
        assertEquals(TiaMDApp.mPref.getString("sessionId", ""), TiaMDApp.sessionID);
        assertEquals("Dr. Ann Lee", TiaMDApp.doctorName);
    }

    @Test
    public void logInSavesSessionAndPhotoAndOpensHome() {
        logIn("ann", "ann123");

        assertEquals(HomeActivity.class, app.top().getClass());
        assertTrue(TiaMDApp.mPref.getString("sessionId", "").length() > 0);
        assertEquals(TiaMDApp.mPref.getString("sessionId", ""), TiaMDApp.sessionID);
        assertEquals("Dr. Ann Lee", TiaMDApp.mPref.getString("doctorName", ""));
        // The doctorImage preference holds a path to a saved photo file that is not empty.
        assertTrue(new File(TiaMDApp.mPref.getString("doctorImage", "")).length() > 0);
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysOnLogin() {
        logIn("ann", "wrong");
        assertEquals("INVALID LOG-IN NAME OR PASSWORD", ShadowToast.getTextOfLatestToast());

        // The type step with no text empties the password field.
        app.step("type edit_password_login");
        app.step("click button_login");
        assertEquals("Enter your log-in name and password", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, app.top().getClass());
        // Neither failed login stored a session id.
        assertEquals("", TiaMDApp.mPref.getString("sessionId", ""));
    }

    @Test
    public void signOutClearsSessionAndServerRefusesIt() {
        logIn("ann", "ann123");
        String sessionId = TiaMDApp.sessionID;

        app.step("menu action_signout");

        assertEquals(LoginActivity.class, app.top().getClass());
        assertEquals("", TiaMDApp.mPref.getString("sessionId", ""));
        // The old id is put back in memory after sign-out, so this request uses it and the server
        // answers ALREADY LOGGED OUT.
        TiaMDApp.sessionID = sessionId;
        assertTrue(new HttpConnection(app.top()).getDoctorsList().contains("ALREADY LOGGED OUT"));
    }

    @Test
    public void fetchAnsweredAlreadyLoggedOutOpensLogin() {
        logIn("ann", "ann123");
        // The server ends the session while the app still holds it, so the next fetch gets the
        // logged-out answer and the app opens login.
        new HttpConnection(app.top()).signOut(TiaMDApp.sessionID, "sign_out");

        app.step("click button_meetings_home");

        assertEquals(LoginActivity.class, app.top().getClass());
    }

    @Test
    public void unreachableServerToastsConnectionFailure() {
        logIn("ann", "ann123");
        server.stop();

        app.step("click button_doctor_search_home");

        assertEquals("Connection to server failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkNothingIsSent() {
        logIn("ann", "ann123");
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Utilities.isNetworkOnline returns false, so the app stops before
        // making any request.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        app.step("click button_doctor_search_home");

        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // No request was made, so the doctor list stays empty.
        assertEquals(0, rows("listDoctors"));
    }
}
