/*
 * Fetches the inbox conversation list on a background thread while a progress dialog is shown,
 * building one InboxUser per entry. Each entry gets its name, sender id, last message, photo,
 * formatted last-seen time and unread count. doInBackground sets statusCode from the reply's
 * "code", or to "300" on an empty reply or any JSON error. onPostExecute then maps the code to a
 * success broadcast, a return to login, a no-data broadcast or a connection-failure broadcast.
 * Broadcasts stay within this app's package and carry the code, the parsed users and a message
 * string.
 */
package britevan.com.tiamdmimssecondopinion.AsyncTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import britevan.com.tiamdmimssecondopinion.Activities.LoginActivity;
import britevan.com.tiamdmimssecondopinion.Classes.HttpConnection;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.Models.InboxUser;
import britevan.com.tiamdmimssecondopinion.R;
import britevan.com.tiamdmimssecondopinion.Utils.Utilities;

/**
 * Fetches the inbox conversation list from the server and broadcasts the result.
 */
public class GetInboxListTask extends AsyncTask<Void, Void, Void> {

    /**
     * Shown in onPreExecute and dismissed in onPostExecute or onCancelled.
     */
    ProgressDialog progressDialog;
    String statusCode;
    String status;
    ArrayList<InboxUser> inboxUserArrayList = new ArrayList<>();
    JSONArray inboxListArray;
    InboxUser inboxUser;
    Context context;
    Activity activity;

    public GetInboxListTask(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        // Empty rather than null, so status.contains in onPostExecute works when the reply has no
        // "status".
        statusCode = "";
        status = "";
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.msg_please_wait));
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpConnection httpConnection = new HttpConnection(context);

        String result = httpConnection.getInboxList();

        if (!TextUtils.isEmpty(result)) {

            Log.d("TiaMD MIMS SecOp ", "API_GET_INBOX_LIST " + result);

            try {
                JSONObject result_json = new JSONObject(result);
                /*create a json object of the response*/

                statusCode = result_json.getString("code");
                if (result_json.has("status")) {
                    status = result_json.getString("status");
                }

                if (statusCode.contentEquals("100")) {
                    // Conversations are read from the array under "doctorList"; a missing key
                    // throws and is reported as "300".
                    inboxListArray = result_json.getJSONArray("doctorList");
                    if (inboxListArray.length() > 0) {
                        for (int i = 0; i < inboxListArray.length(); i++) {
                            JSONObject obj = (JSONObject) inboxListArray.get(i);
                            inboxUser = new InboxUser();
                            inboxUser.setName(obj.getString("from"));
                            // The key name contains a space and must match the reply exactly.
                            inboxUser.setFromId(obj.getString("from id"));
                            // replaceAll treats the marker as a regular expression, but "@~~~~@"
                            // holds no special characters, so each literal occurrence becomes one
                            // space.
                            inboxUser.setLastMessage(obj.getString("message").replaceAll("@~~~~@", " "));
                            inboxUser.setPhoto(obj.getString("photo"));

                            // Time Stamp for Last Seen
                            String formatedLastSeen = Utilities.getLastSeenDateTime(String.valueOf(obj.getLong("date")));
                            // "date" must be numeric. getLong throws JSONException otherwise,
                            // which is reported as a connection failure.
                            inboxUser.setLastSeen(formatedLastSeen);

                            // Stored as the raw string; InboxUsersListAdapter later parses it as
                            // an integer.
                            inboxUser.setUnreadMessageCount(obj.getString("unread"));
                            inboxUserArrayList.add(inboxUser);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                statusCode = "300";
            }

        } else {
            // An empty or null reply is treated as a connection failure.
            statusCode = "300";

        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void args) {
        progressDialog.dismiss();

        // Any code other than "100", "200" or "300" only dismisses the dialog.
        if (statusCode != null && statusCode.equals("100")) {
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.fetch_data_success", context.getString(R.string.msg_fetch_success));
        } else if (statusCode != null && statusCode.equals("200")) {
            // A logged-out reply restarts at LoginActivity with the back stack cleared and
            // finishes the current activity, sending no broadcast.
            if (status.contains("ALREADY LOGGED OUT")) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            } else {
                sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.fetch_data_failed", context.getString(R.string.msg_no_data_found));
            }
        } else if (statusCode != null && statusCode.equals("300")) {
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.connection_to_server_failed", context.getString(R.string.error_connection_to_server_failed));
        }

    }

    @Override
    protected void onCancelled() {
        // A cancelled task only dismisses the dialog; nothing is broadcast.
        progressDialog.dismiss();
    }

    void sendBroadcastMessage(String broadcastMessage, String message) {
        Intent intent = new Intent(broadcastMessage);
        intent.setPackage(TiaMDApp.appContext.getPackageName());
        intent.putExtra("b_code", statusCode);
        // The list is attached even on failure, holding any users parsed before a JSON error.
        intent.putParcelableArrayListExtra("b_array", inboxUserArrayList);
        intent.putExtra("b_message", message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        TiaMDApp.appContext.sendBroadcast(intent);
    }
}
