/*
 * Sends one chat message to the server on a background thread and broadcasts the result with the
 * message attached. Unlike the fetch tasks it shows no progress dialog, so onPreExecute and
 * onCancelled do nothing. doInBackground posts the message id and text through HttpConnection and
 * reads "code" and "status" from the JSON reply. onPostExecute maps "100" to a success broadcast,
 * "200" to a failure broadcast or a return to login, and "300" to a connection-failure broadcast.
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

import org.json.JSONException;
import org.json.JSONObject;

import britevan.com.tiamdmimssecondopinion.Activities.LoginActivity;
import britevan.com.tiamdmimssecondopinion.Classes.HttpConnection;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.Models.InboxMessage;
import britevan.com.tiamdmimssecondopinion.R;

public class SendChatTask extends AsyncTask<Void, Void, Void> {
    Context context;
    Activity activity;

    String statusCode, status;

    /**
     * The message being sent. Its id and text form the request, and the same object is attached to
     * every broadcast as "b_inbox_message".
     */
    InboxMessage inboxMessage;

    ProgressDialog progressDialog;

    public SendChatTask(Context context, Activity activity, InboxMessage inboxMessage) {
        this.context = context;
        this.activity = activity;
        this.inboxMessage = inboxMessage;
        // Empty rather than null. A response that fails to parse is reported as a connection
        // failure.
        this.statusCode = "";
        this.status = "";
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        //make request to send message
        HttpConnection httpConnection = new HttpConnection(context);
        String result = httpConnection.sendMessage(inboxMessage.getMessageId(), inboxMessage.getMessage());
        // A null or empty reply is treated as a connection failure, "300".
        if (!TextUtils.isEmpty(result)) {
            Log.d("TiaMD MIMS SecOp ", "API_SEND_MESSAGE " + result);
            try {
                JSONObject result_json = new JSONObject(result);
                //get status code of response from server.
                statusCode = result_json.getString("code");

                // Optional. On a 200 reply its text is checked for ALREADY LOGGED OUT and
                // otherwise becomes the failure broadcast's message.
                if (result_json.has("status")) {
                    status = result_json.getString("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                statusCode = "300";
            }
        } else {
            statusCode = "300";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void args) {
        //sending message success, send back broadcast message
        if (statusCode != null && statusCode.equals("100")) {
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.send_message_success",
                    context.getString(R.string.msg_send_message_success));
        }
        //sending message failed, send failed message
        else if (statusCode != null && statusCode.equals("200")) {
            // A logged-out session opens LoginActivity and finishes the activity instead of
            // broadcasting, so no send_message_failed broadcast goes out in that case.
            if (status.contains("ALREADY LOGGED OUT")) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            } else {
                // The server's own status text, which may be empty, is passed as the message.
                sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.send_message_failed", status);
            }
        }
        //connection to server failed, send error message
        else if (statusCode != null && statusCode.equals("300")) {
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.connection_to_server_failed",
                    context.getString(R.string.error_connection_to_server_failed));
        }
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * create and send broadcast message
     *
     * @param broadcastMessage broadcast action
     * @param message          message to send to main thread.
     */
    void sendBroadcastMessage(String broadcastMessage, String message) {
        Intent intent = new Intent(broadcastMessage);
        intent.setPackage(TiaMDApp.appContext.getPackageName());
        // Besides the code and message, this carries b_status and the Parcelable InboxMessage.
        intent.putExtra("b_code", statusCode);
        intent.putExtra("b_status", status);
        intent.putExtra("b_message", message);
        intent.putExtra("b_inbox_message", inboxMessage);
        // Version check because FLAG_RECEIVER_FOREGROUND exists only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        TiaMDApp.appContext.sendBroadcast(intent);
    }
}
