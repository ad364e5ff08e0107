/*
 * Base for the app's Robolectric tests. Before each test it starts a fresh ServerStub loaded from
 * the data file, points the app at it, launches the app through AppHost and lets the splash
 * finish, then stops the server afterwards. Subclasses drive screens with AppHost steps and read
 * results through the helpers here.
 */
package britevan.com.tiamdmimssecondopinion;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Paths;

import britevan.com.tiamdmimssecondopinion.Classes.HttpConnection;
import host.AppHost;
import server.ServerStub;

/**
 * The app from its launcher, past the splash, against the server stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    protected ServerStub server;
    protected AppHost app;

    @Before
    public void startApp() throws IOException {
        // Port 0 lets the system choose a free port. The upload directory is the rule's temporary
        // folder, so tests can inspect the files the server stored.
        server = ServerStub.start(0, Paths.get("stubs/server/data.tsv"), uploads.getRoot().toPath());
        // This must be set before launch, or the app's first requests go to the configured server
        // instead of this stub.
        HttpConnection.TIAMD_SERVER_URL = server.url();
        app = AppHost.launch();
        // Two seconds covers the splash delay, so each test starts on the screen the splash opens.
        app.step("wait 2");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void logIn(String loginName, String password) {
        app.step("type edit_login_name " + loginName);
        app.step("type edit_password_login " + password);
        app.step("click button_login");
    }

    /**
     * Logs in, writes to the doctor of the given doctor search row, and signs out.
     */
    protected void send(String loginName, int doctorRow, String... messages) {
        // The password is the login name plus "123", matching the logins used throughout the
        // tests.
        logIn(loginName, loginName + "123");
        app.step("click button_doctor_search_home");
        app.step("pick listDoctors " + doctorRow);
        for (String message : messages) {
            app.step("type edit_message_inbox " + message);
            app.step("click button_send_inbox");
        }
        // Signing out at the end leaves the login screen on top, ready for the next logIn.
        app.step("click nav_logout_drawer");
    }

    protected String text(String idName) {
        return ((TextView) app.view(idName)).getText().toString();
    }

    protected int rows(String listIdName) {
        // This counts adapter items rather than laid-out rows, so it reflects the current search
        // filter.
        return ((ListView) app.view(listIdName)).getAdapter().getCount();
    }
}
