/*
 * Home screen with buttons to the inbox list, meetings and doctor search, plus unread-message and
 * meeting counts. Every resume hides both counts, registers a receiver and, when online, starts
 * the count task. The counts are filled in only when that task's success broadcast arrives.
 * onPause unregisters the receiver, so a result sent while paused is not received, and the next
 * resume asks again.
 */
package britevan.com.tiamdmimssecondopinion.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import britevan.com.tiamdmimssecondopinion.AsyncTasks.GetInboxMeetingsCountTask;
import britevan.com.tiamdmimssecondopinion.Classes.SignOut;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.R;
import britevan.com.tiamdmimssecondopinion.Utils.MenuActions;
import britevan.com.tiamdmimssecondopinion.Utils.Utilities;

public class HomeActivity extends AppCompatActivity {

    TextView textInboxCount, textMeetingsCount;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        textInboxCount = findViewById(R.id.text_inbox_count_home);
        textMeetingsCount = findViewById(R.id.text_meetings_count_home);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hidden so numbers from an earlier visit do not show before the fresh ones arrive.
        textInboxCount.setVisibility(View.INVISIBLE);
        textMeetingsCount.setVisibility(View.INVISIBLE);
        // Registered before the task starts so its success broadcast already has a listener.
        registerReceiver();

        if (Utilities.isNetworkOnline(this)) {
            GetInboxMeetingsCountTask getInboxMeetingsCountTask = new GetInboxMeetingsCountTask(this, this);
            getInboxMeetingsCountTask.execute();
        } else {
            Toast.makeText(TiaMDApp.appContext
                    , getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("TiaMD MIMS SecOp ", "Broadcast Received: " + action);

                switch (action) {
                    // Only the count action is handled; b_message holds the unread-message count
                    // and b_status the meetings count, each written into its own text view by
                    // MenuActions.setCount.
                    case "com.britevan.tiamd.BroadcastMessages.get_count_success":
                        String unreadMessageCount = intent.getStringExtra("b_message");
                        String meetingsCount = intent.getStringExtra("b_status");

                        MenuActions.setCount(textInboxCount, unreadMessageCount);
                        MenuActions.setCount(textMeetingsCount, meetingsCount);
                        break;
                }
            }
        };

        // Create a new IntentFilter, specifying the broadcast messages in which our
        // BroadcastReceiver is interested
        IntentFilter filter = new IntentFilter("com.britevan.tiamd.BroadcastMessages.get_count_success");

        // Register the BroadcastReceiver
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mReceiver);
    }

    /**
     * Each of these three takes the clicked View, the signature used for click handlers, and
     * starts its screen on top of this one without finishing it, so Back returns here.
     */
    public void LoadInbox(View v) {
        Intent i = new Intent(this, InboxListActivity.class);
        startActivity(i);
    }

    public void LoadMeetings(View v) {
        Intent i = new Intent(this, MeetingsActivity.class);
        startActivity(i);
    }

    public void LoadDoctorSearch(View view) {

        Intent i = new Intent(this, DoctorSearchActivity.class);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;
        int id = item.getItemId();

        // The sign-out item runs SignOut with the session id from TiaMDApp and reports the click
        // as handled; other items go to the superclass.
        if (id == R.id.action_signout) {
            new SignOut(getApplicationContext(), TiaMDApp.sessionID, "sign_out");
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
