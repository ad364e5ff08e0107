package britevan.com.tiamdmimssecondopinion.Classes;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import britevan.com.tiamdmimssecondopinion.Activities.LoginActivity;

/**
 * Ends the session: asks the server to end it through the call apiName names, clears the saved
 * session and opens LoginActivity on a new, cleared task. The saved session is cleared whatever
 * the server answers.
 */
public class SignOut {

    Context context;
    String sessionId;
    String apiName;

    public SignOut(Context context, String sessionId, String apiName) {
        this.context = context;
        this.sessionId = sessionId;
        this.apiName = apiName;

        new SignOutTask().execute();
    }

    private class SignOutTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String result = new HttpConnection(context).signOut(sessionId, apiName);
            Log.d("SignOut", "API_SIGN_OUT " + result);
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            TiaMDApp.mPref.edit().remove("sessionId").remove("doctorName").remove("doctorImage").apply();
            TiaMDApp.sessionID = "";
            TiaMDApp.doctorName = "";

            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
