/*
 * Signs the doctor in. login checks the typed name and password and the network, then LoginTask
 * posts them to the server off the main thread and turns the answer into one status code: "100"
 * means signed in, "200" means the server refused with its own status text, and "300" means no
 * answer or one that could not be read. doInBackground fills the task's fields, and onPostExecute
 * reads them on the main thread. On success the session goes into the saved preferences and
 * TiaMDApp's fields before HomeActivity replaces this screen.
 */
package britevan.com.tiamdmimssecondopinion.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import britevan.com.tiamdmimssecondopinion.Classes.HttpConnection;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.R;
import britevan.com.tiamdmimssecondopinion.Utils.Utilities;

public class LoginActivity extends AppCompatActivity {

    /**
     * Found in onCreate; login reads them, so it must not run before onCreate has set them.
     */
    EditText editLoginName, editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        editLoginName = findViewById(R.id.edit_login_name);
        editPassword = findViewById(R.id.edit_password_login);
    }

    public void login(View view) {
        // The name is trimmed but the password is kept as typed, so spaces at a password's ends
        // are sent. A name of only spaces counts as empty.
        String loginName = editLoginName.getText().toString().trim();
        String password = editPassword.getText().toString();

        if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.error_empty_fields), Toast.LENGTH_SHORT).show();
        } else if (Utilities.isNetworkOnline(this)) {
            // Each valid tap starts a new task that carries its own copy of both values.
            new LoginTask(loginName, password).execute();
        } else {
            Toast.makeText(this, getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs in on the server; on code "100" saves the session and the doctor's photo and opens
     * HomeActivity, otherwise shows why and stays.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        String loginName, password;
        /**
         * Stays "" if doInBackground never sets it. A server code other than "100", "200" or "300"
         * matches no branch in onPostExecute, so then only the dialog closes.
         */
        String statusCode = "", status = "";
        /**
         * doctorImage stays "" when no photo was saved, and that "" is what gets stored. sessionId
         * and doctorName stay null unless the code is "100".
         */
        String sessionId, doctorName, doctorImage = "";

        LoginTask(String loginName, String password) {
            this.loginName = loginName;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before doInBackground starts; onPostExecute dismisses it on
            // every path.
            progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.msg_please_wait));
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpConnection httpConnection = new HttpConnection(LoginActivity.this);
            String result = httpConnection.login(loginName, password);

            // HttpConnection returns "" on any network failure, so an empty result is handled like
            // an unreadable one.
            if (!TextUtils.isEmpty(result)) {
                Log.d("LoginActivity", "API_LOGIN " + result);
                try {
                    JSONObject result_json = new JSONObject(result);
                    // getString throws when "code" is missing, which lands in the catch and
                    // becomes "300"; "status" is optional.
                    statusCode = result_json.getString("code");
                    if (result_json.has("status")) {
                        status = result_json.getString("status");
                    }

                    if (statusCode.contentEquals("100")) {
                        sessionId = result_json.getString("sessionId");
                        doctorName = result_json.getString("doctorName");

                        // The doctor's own photo is kept as a file for the doctor's own messages
                        File imageFile = new File(getFilesDir(), "doctor_image.png");
                        // A failed download leaves doctorImage at "" but does not stop the login.
                        if (httpConnection.downloadFile(result_json.getString("photo"), imageFile)) {
                            doctorImage = imageFile.getAbsolutePath();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A "100" answer that lacks sessionId, doctorName or photo also ends here, so
                    // any fields already read are ignored and a server failure is shown.
                    statusCode = "300";
                }
            } else {
                statusCode = "300";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            progressDialog.dismiss();

            if (statusCode.equals("100")) {
                // apply writes the preferences in the background. The static fields below are set
                // directly, so they hold the new values at once.
                TiaMDApp.mPref.edit()
                        .putString("sessionId", sessionId)
                        .putString("doctorName", doctorName)
                        .putString("doctorImage", doctorImage)
                        .apply();
                TiaMDApp.sessionID = sessionId;
                TiaMDApp.doctorName = doctorName;

                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from HomeActivity does
                // not return here; finish ends this activity as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (statusCode.equals("200")) {
                // Shows the server's own text, which is "" if the answer had no "status".
                Toast.makeText(LoginActivity.this, status, Toast.LENGTH_SHORT).show();
            } else if (statusCode.equals("300")) {
                Toast.makeText(LoginActivity.this, getString(R.string.error_connection_to_server_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
