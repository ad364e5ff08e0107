/*
 * Fetches the conversation with one inbox user on a background thread and reports the outcome to
 * the rest of the app by broadcast. onPreExecute shows a blocking progress dialog. doInBackground
 * asks HttpConnection for the messages and turns the JSON reply into InboxMessage objects.
 * onPostExecute dismisses the dialog and, from the status code, either sends a broadcast or
 * returns to login. The fields statusCode, status and inboxMessageArrayList carry the results from
 * doInBackground to onPostExecute; "100" and "200" come from the server, while "300" is set here
 * for an empty reply or one that fails to parse.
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
import britevan.com.tiamdmimssecondopinion.Models.InboxMessage;
import britevan.com.tiamdmimssecondopinion.Models.InboxUser;
import britevan.com.tiamdmimssecondopinion.R;

public class GetInboxMessageTask extends AsyncTask<Void, Void, Void> {
    Context context;
    Activity activity;

    /**
     * Filled only in doInBackground and attached whole as the "b_array" extra to every broadcast,
     * failure broadcasts included.
     */
    ArrayList<InboxMessage> inboxMessageArrayList = new ArrayList<>();
    JSONArray inboxMessageArray;
    InboxMessage inboxMessage;

    InboxUser inboxUser;

    /**
     * statusCode holds the reply's "code" or the local "300". status holds the optional "status"
     * text that onPostExecute searches for "ALREADY LOGGED OUT".
     */
    String statusCode, status;

    ProgressDialog progressDialog;

    public GetInboxMessageTask(Context context, Activity activity, InboxUser inboxUser) {
        this.context = context;
        this.activity = activity;
        // statusCode starts empty rather than null. A response that fails to parse is reported as
        // a connection failure.
        this.statusCode = "";
        this.status = "";
        this.inboxUser = inboxUser;
    }

    @Override
    protected void onPreExecute() {
        // The dialog blocks the screen until onPostExecute or onCancelled dismisses it.
        progressDialog = ProgressDialog.show(this.context, "", context.getString(R.string.msg_please_wait));
    }

    @Override
    protected Void doInBackground(Void... params) {
        //make request to fetch inbox message data
        HttpConnection httpConnection = new HttpConnection(context);
        // The request is keyed by the user's from-id. A null or empty reply skips parsing and
        // becomes "300".
        String result = httpConnection.getInboxMessage(inboxUser.getFromId());
        if (!TextUtils.isEmpty(result)) {
            Log.d("TiaMD MIMS SecOp ", "API_GET_INBOX_MESSAGE " + result);
            try {
                JSONObject result_json = new JSONObject(result);
                //get status code of response from server.
                statusCode = result_json.getString("code");

                // "status" is optional; when it is absent, status stays empty and the logout check
                // in onPostExecute cannot match.
                if (result_json.has("status")) {
                    status = result_json.getString("status");
                }
                /** Parse json data from server and add into array. */
                if (statusCode.contentEquals("100")) {
                    // getJSONArray throws when messageList is missing or is not an array, so such
                    // a "100" reply ends as "300".
                    inboxMessageArray = result_json.getJSONArray("messageList");
                    if (inboxMessageArray.length() > 0) {
                        for (int i = 0; i < inboxMessageArray.length(); i++) {
                            JSONObject obj = (JSONObject) inboxMessageArray.get(i);
                            // Entries with an empty message are skipped, so the list can be
                            // shorter than messageList. A missing key throws JSONException, which
                            // is reported as a connection failure.
                            if (!obj.getString("message").isEmpty()) {
                                // A new object is made for each entry; the inboxMessage field only
                                // holds the one being filled, while the list keeps every instance.
                                inboxMessage = new InboxMessage();
                                inboxMessage.setMessageId(obj.getString("messageId"));
                                inboxMessage.setReceiver(obj.getString("To"));
                                // The From value is stored as the sender and is also compared,
                                // case-sensitively, with TiaMDApp.doctorName below to set isme.
                                inboxMessage.setSender(obj.getString("From"));
                                //line breaks arrive encoded as "@~~~~@"
                                inboxMessage.setMessage(obj.getString("message").replaceAll("@~~~~@", "\n"));
                                //Check if this is me or not and set isme flag
                                if (TiaMDApp.doctorName.equals(obj.getString("From")))
                                    inboxMessage.setIsme(true);
                                else
                                    inboxMessage.setIsme(false);
                                // Date is read as a long and stored as its decimal text, so 42
                                // becomes "42". A value that cannot be read as a number throws and
                                // turns the whole reply into "300".
                                String dateTime = String.valueOf(obj.getLong("Date"));
                                inboxMessage.setDate(dateTime);
                                inboxMessageArrayList.add(inboxMessage);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any missing key or wrong type in the reply lands here. Messages parsed before
                // the error stay in the list that is broadcast.
                statusCode = "300";
            }
        } else {
            statusCode = "300";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void args) {
        // Dismissed before branching so the dialog closes on every path, including codes other
        // than 100, 200 and 300, which send no broadcast.
        progressDialog.dismiss();
        //get data success, send broadcast message
        if (statusCode != null && statusCode.equals("100")) {
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.fetch_data_success",
                    context.getString(R.string.msg_fetch_success));
        }
        //get data failed, send failed message
        else if (statusCode != null && statusCode.equals("200")) {
            // A 200 reply whose status mentions ALREADY LOGGED OUT opens LoginActivity and
            // finishes the calling activity instead of broadcasting. CLEAR_TOP closes activities
            // above an existing LoginActivity in the task.
            if (status.contains("ALREADY LOGGED OUT")) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            } else {
                sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.fetch_data_failed",
                        context.getString(R.string.msg_no_data_found));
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
        // A cancelled task skips onPostExecute, so the dialog is closed here and no broadcast is
        // sent.
        progressDialog.dismiss();
    }

    /**
     * create and send broadcast message
     *
     * @param broadcastMessage broadcast action
     * @param message          message to send to main thread.
     */
    void sendBroadcastMessage(String broadcastMessage, String message) {
        Intent intent = new Intent(broadcastMessage);
        // setPackage keeps the broadcast inside this app. Receivers choose by action and read
        // b_code, b_array and b_message.
        intent.setPackage(TiaMDApp.appContext.getPackageName());
        intent.putExtra("b_code", statusCode);
        intent.putParcelableArrayListExtra("b_array", inboxMessageArrayList);
        intent.putExtra("b_message", message);
        // FLAG_RECEIVER_FOREGROUND exists only from API 16, hence the version check; it gives the
        // receivers foreground priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        TiaMDApp.appContext.sendBroadcast(intent);
    }
}
