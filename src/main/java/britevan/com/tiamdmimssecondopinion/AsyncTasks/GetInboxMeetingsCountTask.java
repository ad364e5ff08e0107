/*
 * Fetches the meetings count and unread-message count on a background thread with no progress
 * dialog. doInBackground sets statusCode from the reply's "code", reads both counts, and falls
 * back to "300" on an empty reply or a parse error. onPostExecute maps "100" to a count-success
 * broadcast, "200" to either a return to login or a count-failed broadcast, and "300" to a
 * connection-failure broadcast. The counts travel in the broadcast extras within this app's
 * package.
 */
package britevan.com.tiamdmimssecondopinion.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import britevan.com.tiamdmimssecondopinion.Activities.LoginActivity;
import britevan.com.tiamdmimssecondopinion.Classes.HttpConnection;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.R;

/**
 * Fetches the meetings count and unread messages count from the server and broadcasts them.
 */
public class GetInboxMeetingsCountTask extends AsyncTask<Void, Void, Void> {

    String statusCode;
    String status;
    String meetingsCount;
    String unreadMessagesCount;
    Context context;
    Activity activity;

    public GetInboxMeetingsCountTask(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        // All four start empty, so a failed request broadcasts empty counts and status.contains
        // never sees null.
        statusCode = "";
        status = "";
        meetingsCount = "";
        unreadMessagesCount = "";
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpConnection httpConnection = new HttpConnection(context);

        String result = httpConnection.getInboxMeetingsCount();

        if (!TextUtils.isEmpty(result)) {

            Log.d("TiaMD MIMS SecOp ", "API_GET_INBOX_MEETINGS_COUNT " + result);

            try {
                JSONObject result_json = new JSONObject(result);
                statusCode = result_json.getString("code");
                if (result_json.has("status")) {
                    status = result_json.getString("status");
                }

                // The counts are read whatever the code is. A missing count key is reported as a
                // connection failure, unless the server refused the request ("200").
                meetingsCount = result_json.getString("meetingCount");
                unreadMessagesCount = result_json.getString("unreadMessageCount");

            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure before "code" is read leaves statusCode empty, so it also
                // becomes "300".
                if (!statusCode.equals("200"))
                    statusCode = "300";
            }

        } else {
            statusCode = "300";

        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void args) {
        // Codes other than "100", "200" and "300" send nothing.
        if (statusCode != null && statusCode.equals("100")) {
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.get_count_success", context.getString(R.string.msg_fetch_success));
        } else if (statusCode != null && statusCode.equals("200")) {
            // A logged-out reply clears the back stack to LoginActivity and finishes the current
            // activity instead of broadcasting.
            if (status.contains("ALREADY LOGGED OUT")) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            } else {
                sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.get_count_failed", context.getString(R.string.msg_no_data_found));
            }
        } else if (statusCode != null && statusCode.equals("300")) {
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.connection_to_server_failed", context.getString(R.string.error_connection_to_server_failed));
        }

    }

    @Override
    protected void onCancelled() {
    }

    void sendBroadcastMessage(String broadcastMessage, String message) {
        Intent intent = new Intent(broadcastMessage);
        intent.setPackage(TiaMDApp.appContext.getPackageName());
        intent.putExtra("b_code", statusCode);
        // The counts reuse the shared extra keys: meetingsCount goes under "b_status" and
        // unreadMessagesCount under "b_message", so receivers read the counts from those keys.
        intent.putExtra("b_status", meetingsCount);
        intent.putExtra("b_message", unreadMessagesCount);
        // FLAG_RECEIVER_FOREGROUND exists from Jelly Bean on and lets receivers run at foreground
        // priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        TiaMDApp.appContext.sendBroadcast(intent);
    }
}
