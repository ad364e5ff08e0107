/*
 * Loads the meeting list on a background thread and reports it by broadcast. onPreExecute shows a
 * blocking progress dialog. doInBackground requests the list through HttpConnection and parses
 * each entry into a Meeting. onPostExecute dismisses the dialog and, from the status code, picks a
 * broadcast or a return to login. statusCode, status and meetingArrayList pass the results from
 * doInBackground to onPostExecute, and "300" is set here when the reply is empty or fails to
 * parse.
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
import britevan.com.tiamdmimssecondopinion.Models.Meeting;
import britevan.com.tiamdmimssecondopinion.R;
import britevan.com.tiamdmimssecondopinion.Utils.Utilities;

public class GetMeetingsListTask extends AsyncTask<Void, Void, Void> {
    Context context;
    Activity activity;

    /**
     * Attached as "b_array" to each broadcast. A parse error partway through leaves the meetings
     * added before it in place.
     */
    ArrayList<Meeting> meetingArrayList = new ArrayList<>();
    JSONArray meetings;
    Meeting meeting;

    String statusCode, status;

    ProgressDialog progressDialog;

    public GetMeetingsListTask(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        // Empty rather than null. A parse failure is reported as a connection failure.
        this.statusCode = "";
        this.status = "";
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(this.context, "", context.getString(R.string.msg_please_wait));
    }

    @Override
    protected Void doInBackground(Void... params) {
        //make request to fetch meetings list
        HttpConnection httpConnection = new HttpConnection(context);
        String result = httpConnection.getMeetingsList();
        // A null or empty reply skips parsing and is reported as "300".
        if (!TextUtils.isEmpty(result)) {
            Log.d("TiaMD MIMS SecOp ", "API_GET_MEETINGS_LIST " + result);
            try {
                JSONObject result_json = new JSONObject(result);
                //get status code of response from server.
                statusCode = result_json.getString("code");

                // Optional; without it, status stays empty and the logout check in onPostExecute
                // cannot match.
                if (result_json.has("status")) {
                    status = result_json.getString("status");
                }

                //request successful, parse meetings and add them into array
                if (statusCode.contentEquals("100")) {
                    // A "100" reply lacking meetingList, or an entry missing any key read below,
                    // throws JSONException and ends as "300".
                    meetings = result_json.getJSONArray("meetingList");
                    if (meetings.length() > 0) {
                        for (int i = 0; i < meetings.length(); i++) {
                            JSONObject obj = (JSONObject) meetings.get(i);
                            meeting = new Meeting();
                            meeting.setMeetingId(obj.getString("meetingId"));
                            meeting.setHostName(obj.getString("hostName"));
                            meeting.setHostId(obj.getString("patient_id"));
                            meeting.setJoinURL(obj.getString("doctorUrl"));
                            meeting.setMeetingDuration(obj.getString("duration"));
                            // The formatted time is split on single spaces. Tokens 0 to 2 become
                            // day, month and year, and tokens 3 to 5 are rejoined with spaces as
                            // the time, so "a b c d e f" yields the time "d e f". Extra tokens are
                            // ignored, while fewer than six throw ArrayIndexOutOfBoundsException,
                            // which the JSONException handler does not catch.
                            String[] dateTime = Utilities.parseDateTime(obj.getString("scheduledTime")).split(" ");
                            /** Parse meeting day, month, year, time data. */
                            meeting.setMeetingDay(dateTime[0]);
                            meeting.setMeetingMonth(dateTime[1]);
                            meeting.setMeetingYear(dateTime[2]);
                            meeting.setMeetingTime(dateTime[3] + " " + dateTime[4] + " " + dateTime[5]);
                            meetingArrayList.add(meeting);
                        }
                    }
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
        // Dismissed first so the dialog closes on every path, including codes outside 100, 200 and
        // 300, which send no broadcast.
        progressDialog.dismiss();
        //request success, send broadcast message
        if (statusCode != null && statusCode.equals("100")) {
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.fetch_data_success",
                    context.getString(R.string.msg_send_message_success));
        }
        //request failed, send failed message
        else if (statusCode != null && statusCode.equals("200")) {
            // A 200 reply whose status mentions ALREADY LOGGED OUT opens LoginActivity, closing
            // activities above any existing instance of it, and finishes the calling activity
            // instead of broadcasting.
            if (status.contains("ALREADY LOGGED OUT")) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            } else {
                // Any other 200 reply is reported as fetch_data_failed with the no-data text.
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
        // Cancelling skips onPostExecute, so the dialog is closed here and no broadcast goes out.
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
        // setPackage keeps the broadcast inside this app. Receivers read b_code, b_array and
        // b_message.
        intent.setPackage(TiaMDApp.appContext.getPackageName());
        intent.putExtra("b_code", statusCode);
        intent.putParcelableArrayListExtra("b_array", meetingArrayList);
        intent.putExtra("b_message", message);
        // FLAG_RECEIVER_FOREGROUND exists only from API 16, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        TiaMDApp.appContext.sendBroadcast(intent);
    }
}
