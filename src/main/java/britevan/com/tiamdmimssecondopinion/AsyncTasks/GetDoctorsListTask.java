/*
 * Fetches the doctors list on a background thread while a progress dialog is shown, turning the
 * reply into a status code and a list of Doctor objects. doInBackground sets statusCode to the
 * server's "code", or to "300" when the reply is empty or not valid JSON. onPostExecute, run by
 * AsyncTask on the main thread after the background work, maps "100" to a success broadcast, "200"
 * to a return to login or a no-data broadcast, and "300" to a connection-failure broadcast. Each
 * broadcast is limited to this app's package and carries the code, the parsed doctors and a
 * message string.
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
import britevan.com.tiamdmimssecondopinion.Models.Doctor;
import britevan.com.tiamdmimssecondopinion.R;

/**
 * Fetches the list of doctors from the server and broadcasts the result.
 */
public class GetDoctorsListTask extends AsyncTask<Void, Void, Void> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute or onCancelled, so the task must be
     * started through execute for it to exist.
     */
    ProgressDialog progressDialog;
    String statusCode;
    String status;
    ArrayList<Doctor> doctorArrayList = new ArrayList<>();
    JSONArray doctors;
    Doctor doctor;
    Context context;
    Activity activity;

    public GetDoctorsListTask(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        // Empty rather than null, so the later equality checks and status.contains work when the
        // server sends no "status".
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

        String result = httpConnection.getDoctorsList();

        if (!TextUtils.isEmpty(result)) {
            Log.d("TiaMD MIMS SecOp ", "API_GET_DOCTORS_LIST " + result);

            try {
                JSONObject result_json = new JSONObject(result);

                // "code" is read first. A parse failure, before or after it, is reported as a
                // connection failure.
                statusCode = result_json.getString("code");
                if (result_json.has("status")) {
                    status = result_json.getString("status");
                }

                if (statusCode.contentEquals("100")) {
                    doctors = result_json.getJSONArray("doctorList");
                    if (doctors.length() > 0) {
                        // skipping adding currently logged in doctor to the doctors list because he can't consult himself
                        // Compare every doctor on the list with currently logged in doctors name
                        // if found equal, continue

                        for (int i = 0; i < doctors.length(); i++) {
                            JSONObject obj = (JSONObject) doctors.get(i);

                            // The match is exact, case-sensitive name equality against
                            // TiaMDApp.doctorName, which must not be null.
                            if (TiaMDApp.doctorName.equals(obj.getString("name"))) {
                                continue;
                            } else {
                                doctor = new Doctor();
                                doctor.setId(obj.getString("id"));
                                doctor.setName(obj.getString("name"));
                                doctor.setPhoto(obj.getString("photo"));
                                // A qualification equal to the text "null" is stored as an empty
                                // string.
                                doctor.setQualification(obj.getString("qualification").contentEquals("null") ? "" : obj.getString("qualification"));
                                doctorArrayList.add(doctor);
                            }

                        }
                    }
                }

            } catch (JSONException e) {
                // A JSON error part-way through the list is reported as a connection failure.
                e.printStackTrace();
                statusCode = "300";
            }

        } else {
            // An empty or null reply from the connection is treated as a connection failure.
            statusCode = "300";

        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void args) {
        progressDialog.dismiss();

        // A code other than "100", "200" or "300" sends no broadcast and only dismisses the
        // dialog.
        if (statusCode != null && statusCode.equals("100")) {
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.fetch_data_success", context.getString(R.string.msg_fetch_success));
        } else if (statusCode != null && statusCode.equals("200")) {
            // A "200" reply whose status contains "ALREADY LOGGED OUT" clears the back stack to
            // LoginActivity and finishes the current activity instead of broadcasting.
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
        // A cancelled task only dismisses the dialog; no broadcast is sent.
        progressDialog.dismiss();
    }

    void sendBroadcastMessage(String broadcastMessage, String message) {
        Intent intent = new Intent(broadcastMessage);
        // Restricting the broadcast to this package means only this app's receivers get it.
        intent.setPackage(TiaMDApp.appContext.getPackageName());
        intent.putExtra("b_code", statusCode);
        // The list is attached whatever the outcome; after a JSON error it holds the doctors
        // parsed before the failure.
        intent.putParcelableArrayListExtra("b_array", doctorArrayList);
        intent.putExtra("b_message", message);
        // FLAG_RECEIVER_FOREGROUND exists from Jelly Bean on and lets receivers run at foreground
        // priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        TiaMDApp.appContext.sendBroadcast(intent);
    }
}
