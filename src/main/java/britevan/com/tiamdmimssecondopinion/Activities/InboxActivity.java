/*
 * Shows the message thread with one inbox user, who arrives as the "inboxUser" extra, and lets the
 * doctor send new messages. GetInboxMeetingsCountTask, GetInboxMessageTask and SendChatTask do the
 * server work. Their outcomes come back as broadcasts to the receiver registered in onResume,
 * which rebuilds the list adapter on a fetch, appends a sent message, shows an error text, or
 * updates the drawer counters through MenuActions. The receiver exists only between onResume and
 * onPause, so broadcasts sent while the screen is paused are not handled here. Back navigation
 * returns to InboxListActivity.
 */
package britevan.com.tiamdmimssecondopinion.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import britevan.com.tiamdmimssecondopinion.Adapters.InboxAdapter;
import britevan.com.tiamdmimssecondopinion.AsyncTasks.GetInboxMeetingsCountTask;
import britevan.com.tiamdmimssecondopinion.AsyncTasks.GetInboxMessageTask;
import britevan.com.tiamdmimssecondopinion.AsyncTasks.SendChatTask;
import britevan.com.tiamdmimssecondopinion.Classes.SignOut;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.Models.InboxMessage;
import britevan.com.tiamdmimssecondopinion.Models.InboxUser;
import britevan.com.tiamdmimssecondopinion.R;
import britevan.com.tiamdmimssecondopinion.Utils.MenuActions;
import britevan.com.tiamdmimssecondopinion.Utils.Utilities;

public class InboxActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    DrawerLayout drawer;
    /**
     * Backing list for the message ListView; it starts empty and each fetch_data_success broadcast
     * replaces it wholesale.
     */
    private ArrayList<InboxMessage> mInboxMessages;
    private ListView mInboxMessagesLv;
    private InboxAdapter adapter;
    /**
     * A new receiver is created on each onResume and unregistered in onPause; unregisterReceiver
     * must get the same instance that was registered.
     */
    private BroadcastReceiver mReceiver;

    TextView textInboxCount, textUserName;
    ImageView refreshButtonImage;
    EditText editMessage;
    InboxMessage inboxMessage;
    /**
     * Conversation partner taken from the launching intent; it stays null when the extra is
     * absent, and sendMessage calls methods on it.
     */
    InboxUser inboxuser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        Toolbar toolbar = findViewById(R.id.toolbar_inbox);
        setSupportActionBar(toolbar);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen width in pixels, used only to size the navigation drawer below.
        int displayWidth = size.x;

        if(getIntent().hasExtra("inboxUser")){
            inboxuser = getIntent().getParcelableExtra("inboxUser");
        }

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view_inbox);
        navigationView.setNavigationItemSelectedListener(this);
        ViewGroup.LayoutParams params = navigationView.getLayoutParams();
        // The drawer takes 1/1.6 of the screen width, e.g. a 1080 px wide screen gives (int) 675.0
        // = 675 px.
        params.width = (int) (displayWidth / 1.6);
        navigationView.setLayoutParams(params);

        mInboxMessages = getInitialListOfInboxMessages();
        mInboxMessagesLv = findViewById(R.id.list_inbox);
        refreshButtonImage = findViewById(R.id.image_refresh_inbox);
        // The fetch starts before the adapter exists; fetched messages reach the list only through
        // the fetch_data_success broadcast, which replaces this adapter.
        callServerData();
        // Shows the empty initial list until the first fetch broadcast arrives.
        adapter = new InboxAdapter(this, mInboxMessages, inboxuser);
        mInboxMessagesLv.setAdapter(adapter);
        editMessage = findViewById(R.id.edit_message_inbox);

        refreshButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh re-runs both the counter task and the message fetch; results again
                // arrive by broadcast.
                callServerData();
            }
        });

        addNavOnclickListeners();
    }

    /**
     * Starts the count task and the message fetch for inboxuser when a network is available;
     * offline, it only shows a toast and leaves the current list as it is.
     */
    private void callServerData() {
        if(Utilities.isNetworkOnline(InboxActivity.this)){
            GetInboxMeetingsCountTask getInboxMeetingsCountTask = new GetInboxMeetingsCountTask(InboxActivity.this, InboxActivity.this);
            getInboxMeetingsCountTask.execute();

            GetInboxMessageTask getInboxMessageTask = new GetInboxMessageTask(InboxActivity.this, InboxActivity.this, inboxuser);
            getInboxMessageTask.execute();
        }else{
            Toast.makeText(TiaMDApp.appContext, getString(R.string.error_no_internet_connection),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Wires the drawer entries by view id, not through onNavigationItemSelected, which returns
     * false for every item.
     */
    private void addNavOnclickListeners() {
        handleDoctorSearchActivity();
        handleInboxActivity();
        handleMeetingsActivity();
        handleLogout();
    }

    private void handleDoctorSearchActivity() {
        findViewById(R.id.nav_doctor_search_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuActions.startDoctorSearchActivity(getBaseContext(), InboxActivity.this, drawer);

            }
        });
    }

    private void handleInboxActivity() {
        findViewById(R.id.nav_inbox_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the inbox through the shared MenuActions helper, the same call the other
                // drawer entries use for their screens.
                MenuActions.startInboxActivity(getBaseContext(), InboxActivity.this, drawer);

            }
        });
    }

    private void handleMeetingsActivity() {
        findViewById(R.id.nav_meetings_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuActions.startMeetingsActivity(getBaseContext(), InboxActivity.this, drawer);

            }
        });
    }

    private void handleLogout() {
        findViewById(R.id.nav_logout_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                // Only the SignOut constructor is called, with the current session id; the object
                // is not kept.
                new SignOut(getApplicationContext(), TiaMDApp.sessionID, "sign_out");
            }
        });
    }


    private ArrayList<InboxMessage> getInitialListOfInboxMessages() {
        return new ArrayList<>();
    }



    /**
     * Has the View-parameter signature of an onClick handler; no listener for it is set in this
     * class.
     */
    public void sendMessage(View view) {
        String messageText = editMessage.getText().toString();

        // Empty text sends nothing and gives no feedback; text of only spaces is not empty and is
        // sent.
        if(!TextUtils.isEmpty(messageText)){

            if (Utilities.isNetworkOnline(InboxActivity.this)){
                // Seconds since the epoch as a string, e.g. 12345678 ms gives "12345".
                String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000);

                // The message is built from the partner's getFromId and name plus the typed text;
                // it is added to the list only when send_message_success brings a message back,
                // not here.
                inboxMessage = new InboxMessage(
                        inboxuser.getFromId(),
                        true,
                        TiaMDApp.doctorName,
                        inboxuser.getName(),
                        messageText,
                        timeStamp
                );

                // The input box is cleared as soon as the send starts, whatever its outcome.
                editMessage.setText("");
                SendChatTask sendChatTask = new SendChatTask(InboxActivity.this, InboxActivity.this, inboxMessage);
                sendChatTask.execute();
            }else{
                Toast.makeText(InboxActivity.this, getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the shared drawer setup each time the screen comes back to the foreground, before
        // the receiver goes live.
        MenuActions.initialSetUp(this);
        registerReceiver();
    }

    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                Log.d("TiaMD MIMS SecOp ", "Broadcast Received: " + action);
                String response;

                // Only the four actions in the filter below reach this switch.
                switch (action) {
                    case "com.britevan.tiamd.BroadcastMessages.fetch_data_success":
                        // Replaces both the list and the adapter rather than updating the old
                        // adapter, so the adapter field always matches mInboxMessages.
                        mInboxMessages = intent.getParcelableArrayListExtra("b_array");
                        adapter = new InboxAdapter(InboxActivity.this, mInboxMessages, inboxuser);
                        mInboxMessagesLv.setAdapter(adapter);
                        scrollDown();
                        break;

                    case "com.britevan.tiamd.BroadcastMessages.send_message_success":
                        // Appends the message sent back in the broadcast extra, not the locally
                        // built inboxMessage.
                        adapter.add((InboxMessage) intent.getParcelableExtra("b_inbox_message"));
                        adapter.notifyDataSetChanged();
                        scrollDown();
                        break;

                    case "com.britevan.tiamd.BroadcastMessages.send_message_failed":
                        response = intent.getStringExtra("b_message");
                        // An empty b_message shows no toast.
                        if (!response.isEmpty()) {
                            Toast.makeText(TiaMDApp.appContext, response, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case "com.britevan.tiamd.BroadcastMessages.get_count_success":
                        String unreadMessageCount = intent.getStringExtra("b_message");
                        String meetingsCount = intent.getStringExtra("b_status");

                        // Passes both counts as strings straight to the shared drawer badge setup.
                        MenuActions.setInboxMeetingsCount(InboxActivity.this, unreadMessageCount, meetingsCount);
                        break;


                }
            }
        };

        IntentFilter filter = new IntentFilter("com.britevan.tiamd.BroadcastMessages.send_message_success");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.fetch_data_success");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.send_message_failed");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.get_count_success");
        // Registered for exactly these four actions; any other broadcast never reaches onReceive.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registerReceiver in onResume; without this call the receiver would outlive
        // the visible screen.
        unregisterReceiver(mReceiver);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    private void scrollDown() {
        // Selects the second-to-last row, e.g. with 10 rows it selects position 8, which brings
        // the newest messages into view.
        mInboxMessagesLv.setSelection(mInboxMessagesLv.getCount() - 2);
    }

    @Override
    public void onBackPressed() {
        // Looks the drawer up again instead of using the field; both refer to R.id.drawer_layout.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Leaving a conversation opens the inbox list explicitly, because InboxListActivity
            // finishes itself when it opens a conversation; super.onBackPressed then finishes this
            // screen.
            Intent intent = new Intent(this, InboxListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            super.onBackPressed();
        }
    }
}
