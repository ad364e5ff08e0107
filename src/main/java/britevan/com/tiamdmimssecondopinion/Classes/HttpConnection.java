/*
 * Wraps the app's HTTP calls. Each public call names a server script and its form fields and hands
 * them to post, which encodes them, sends them and reads the whole answer as a UTF-8 string.
 * Errors are logged and turned into "", so callers test for an empty result instead of catching
 * exceptions. Most calls send TiaMDApp.sessionID, so a session must be set first; login and
 * signOut take their values as arguments. downloadFile saves a URL's content to a file and returns
 * whether that worked.
 */
package britevan.com.tiamdmimssecondopinion.Classes;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The calls to the app's server. Each posts the session id and its fields to
 * TIAMD_SERVER_URL + "<name>.php" and returns the answer's body, or "" when none came.
 */
public class HttpConnection {

    /**
     * The server's address, ending in "/". Set at start from the server_url setting.
     */
    public static String TIAMD_SERVER_URL = "";

    Context context;

    public HttpConnection(Context context) {
        this.context = context;
    }

    public String login(String loginName, String password) {
        return post("login", "username", loginName, "password", password);
    }

    /**
     * apiName is a script name without ".php": a value "x" posts to TIAMD_SERVER_URL + "x.php".
     */
    public String signOut(String sessionId, String apiName) {
        return post(apiName, "session_id", sessionId);
    }

    public String getDoctorsList() {
        return post("get_doctors_list", "session_id", TiaMDApp.sessionID);
    }

    public String getInboxList() {
        return post("get_inbox_list", "session_id", TiaMDApp.sessionID);
    }

    public String getInboxMeetingsCount() {
        return post("get_inbox_meetings_count", "session_id", TiaMDApp.sessionID);
    }

    public String getInboxMessage(String fromId) {
        return post("get_inbox_message", "session_id", TiaMDApp.sessionID, "from_id", fromId);
    }

    public String getMeetingsList() {
        return post("get_meetings_list", "session_id", TiaMDApp.sessionID);
    }

    public String sendMessage(String toId, String message) {
        return post("send_message", "session_id", TiaMDApp.sessionID, "to_id", toId, "message", message);
    }

    /**
     * Saves the file at fileUrl as file. Returns false when it could not be had.
     */
    public boolean downloadFile(String fileUrl, File file) {
        try {
            InputStream in = new URL(fileUrl).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.e("HttpConnection", "Download failed " + fileUrl, e);
            return false;
        }
    }

    /**
     * Posts the name/value pairs as a form and returns the answer's body, or "" on any failure.
     */
    private String post(String apiName, String... fields) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined with '&', and each name and value is URL-encoded. For example,
            // ("username", "ann", "password", "a b&c") gives "username=ann&password=a+b%26c". An
            // odd number of fields throws on fields[i + 1].
            for (int i = 0; i < fields.length; i += 2) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }

            // The name is joined straight to TIAMD_SERVER_URL, so that value must end in "/".
            connection = (HttpURLConnection) new URL(TIAMD_SERVER_URL + apiName + ".php").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Waits up to 15 seconds to connect and 30 seconds for data. A timeout throws and post
            // returns "".
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // doOutput was set above, so writing this body sends the request as a POST.
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // For an error status such as 404 or 500, HttpURLConnection throws here, so such an
            // answer also comes back as "".
            InputStream in = connection.getInputStream();
            copy(in, result);
            in.close();
            return result.toString("UTF-8");
        } catch (IOException e) {
            Log.e("HttpConnection", "Request failed " + apiName, e);
            return "";
        } finally {
            if (connection != null) {
                // Runs after both success and failure; the value to return is already decided.
                connection.disconnect();
            }
        }
    }

    /**
     * Copies 8 KB at a time until read returns -1. Neither stream is closed here; the callers
     * close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
