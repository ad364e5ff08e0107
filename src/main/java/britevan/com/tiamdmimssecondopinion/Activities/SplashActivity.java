/*
 * Shows a splash layout for two seconds, then chooses where to go from the stored session. With no
 * saved session id it opens LoginActivity; otherwise it copies the saved session id and doctor
 * name into TiaMDApp and opens HomeActivity. Both paths clear the task and then finish the splash.
 */
package britevan.com.tiamdmimssecondopinion.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.R;

public class SplashActivity extends Activity {

    Intent mainIntent;
    /**
     * Delay in milliseconds before routing.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        handler.postDelayed(new Runnable() {

            /**
             * Showing splash screen for specified time and then check status for user session.*/
            @Override
            public void run() {

                // A missing key falls back to the empty default, so a missing session id and an
                // empty one both lead to login.
                if (TiaMDApp.mPref.getString("sessionId", "").contentEquals("")) {
                    mainIntent = new Intent(SplashActivity.this, LoginActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                }
                else {
                    // Kept in static fields; the sign-out in MeetingsActivity and the notes PDF
                    // read them from there.
                    TiaMDApp.sessionID = TiaMDApp.mPref.getString("sessionId", "");
                    TiaMDApp.doctorName = TiaMDApp.mPref.getString("doctorName", "");
                    mainIntent = new Intent(SplashActivity.this, HomeActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                }

                /* Close the splash screen */
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending delayed runnable, so closing the splash early does not open another
        // screen afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
