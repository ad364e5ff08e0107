/*
 * Uploads one local file as a multipart POST to the server's send_file.php and shows progress in a
 * ProgressBar and TextView supplied by the caller. doInBackground builds the request from the
 * file, TiaMDApp.sessionID and the host id. A progress listener on the entity calls
 * publishProgress, so onProgressUpdate draws the percentage. onPostExecute shuts down the HTTP
 * client, deletes the local file after a success or a non-logout server failure, and broadcasts by
 * status code. taskCancelUpload deletes the file, aborts the request and releases the client;
 * onCancelled handles the task's own cancellation.
 */
package britevan.com.tiamdmimssecondopinion.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import britevan.com.tiamdmimssecondopinion.Activities.LoginActivity;
import britevan.com.tiamdmimssecondopinion.Classes.HttpConnection;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.Classes.UploadMultiPartEntity;
import britevan.com.tiamdmimssecondopinion.R;

public class UploadFileToServerTask extends AsyncTask<Void, Integer, Void> {
    Context context;
    Activity activity;

    ProgressBar progressBar;
    TextView txtPercentage;
    HttpClient httpclient;
    String statusCode, status;
    String hostId;
    HttpPost httppost;
    /**
     * Byte length of the whole multipart body, set before the request runs and used as the divisor
     * for progress percentages.
     */
    long totalSize = 0;
    File sourceFile;

    public UploadFileToServerTask(Context context, Activity activity, ProgressBar progressBar, TextView txtPercentage, String filePath, String hostId) {
        this.context = context;
        this.progressBar = progressBar;
        this.txtPercentage = txtPercentage;
        this.sourceFile = new File(filePath);
        this.activity = activity;
        this.hostId = hostId;
        // Empty rather than null. Every failure inside doInBackground replaces it with "300".
        this.statusCode = "";
        this.status = "";
    }

    @Override
    protected void onPreExecute() {
        // The bar starts at 0 but keeps its current visibility until the first progress update
        // makes it visible.
        progressBar.setProgress(0);
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Making progress bar visible
        progressBar.setVisibility(View.VISIBLE);

        // updating progress bar value
        progressBar.setProgress(progress[0]);

        // updating percentage value
        txtPercentage.setText(String.valueOf(progress[0]) + "%");
    }

    @Override
    protected Void doInBackground(Void... params) {
        //make request to upload file to server
        httpclient = new DefaultHttpClient();
        httppost = new HttpPost(HttpConnection.TIAMD_SERVER_URL + "send_file.php");
        // Any exception while building or executing the request is reported as a connection
        // failure.
        try {
            UploadMultiPartEntity entity = new UploadMultiPartEntity(
                    new UploadMultiPartEntity.ProgressListener() {

                        @Override
                        public void transferred(long num) {
                            // Percentage of bytes sent, truncated by the int cast: 512 of 2048
                            // bytes gives 25.
                            publishProgress((int) ((num / (float) totalSize) * 100));
                        }
                    });

            entity.addPart("fileName", new FileBody(sourceFile));
            entity.addPart("session_id", new StringBody(TiaMDApp.sessionID));
            entity.addPart("patient_id", new StringBody(hostId));
            // Read after all three parts are added, so it covers the file and both text fields. It
            // is set before execute, so the percentages use the full size.
            totalSize = entity.getContentLength();
            httppost.setEntity(entity);

            // Making server call
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity r_entity = response.getEntity();

            // The whole reply body is read as text; an empty body is then treated as "300".
            String result = EntityUtils.toString(r_entity);
            if (!TextUtils.isEmpty(result)) {
                Log.d("TiaMD MIMS SecOp ", "UPLOAD_FILE " + result);
                try {
                    JSONObject result_json = new JSONObject(result);
                    //get status code of response from server.
                    statusCode = result_json.getString("code");

                    // Optional; without it, the logout check in onPostExecute cannot match.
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

        } catch (ClientProtocolException e) {
            // Log exception
            e.printStackTrace();
            statusCode = "300";
        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            statusCode = "300";
        } catch (Exception e) {
            // Log exception
            e.printStackTrace();
            // Any other exception also becomes "300", so every failure path in doInBackground ends
            // with that code.
            statusCode = "300";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void args) {
        // The client is shut down on every path. The null check covers the case where
        // taskCancelUpload has already shut it down and cleared the field.
        if (httpclient != null)
            httpclient.getConnectionManager().shutdown();
        //upload succeeded, delete local file and send broadcast message
        if (statusCode != null && statusCode.equals("100")) {
            // On success, the local copy is deleted before broadcasting.
            sourceFile.delete();
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.upload_success",
                    context.getString(R.string.msg_upload_success));
        }
        //getting result from server, something's wrong send error message
        else if (statusCode != null && statusCode.equals("200")) {
            // After a logout, the file is kept and LoginActivity is opened; any other 200 reply
            // deletes the file.
            if (status.contains("ALREADY LOGGED OUT")) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            } else {
                sourceFile.delete();
            }
            // Sent on both 200 branches, so a logout redirect is still followed by an
            // upload_failed broadcast.
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.upload_failed",
                    context.getString(R.string.msg_upload_failed));
        }
        //connection to server failed, send error message
        else if (statusCode != null && statusCode.equals("300")) {
            // On "300" the local file is kept.
            sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.connection_to_server_failed",
                    context.getString(R.string.error_connection_to_server_failed));
        }

    }

    @Override
    protected void onCancelled() {
        // Cancellation removes the local file and broadcasts upload_cancelled with whatever
        // statusCode doInBackground left.
        sourceFile.delete();
        sendBroadcastMessage("com.britevan.tiamd.BroadcastMessages.upload_cancelled",
                context.getString(R.string.msg_upload_cancelled));
        super.onCancelled();
    }

    /**
     * Function to cancel async task if user cancels upload manually.
     */
    public void taskCancelUpload() {
        // Deletes the file, aborts the running POST and shuts the client down. It does not call
        // cancel() on the task, so onCancelled runs only if the caller also cancels the task.
        sourceFile.delete();
        if (httppost != null) {
            httppost.abort();
            httppost = null;
        }

        if (httpclient != null)
            httpclient.getConnectionManager().shutdown();
        httpclient = null;
    }

    /**
     * create and send broadcast message
     *
     * @param broadcastMessage broadcast action
     * @param message          message to send to main thread.
     */
    void sendBroadcastMessage(String broadcastMessage, String message) {
        Intent intent = new Intent(broadcastMessage);
        // setPackage keeps the broadcast inside this app. Receivers read b_code, b_status and
        // b_message.
        intent.setPackage(TiaMDApp.appContext.getPackageName());
        intent.putExtra("b_code", statusCode);
        intent.putExtra("b_status", status);
        intent.putExtra("b_message", message);
        // Version check because FLAG_RECEIVER_FOREGROUND exists only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        TiaMDApp.appContext.sendBroadcast(intent);
    }
}
