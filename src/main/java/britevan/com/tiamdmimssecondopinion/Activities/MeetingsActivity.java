/*
 * Shows the user's meetings in a searchable list on a screen with a navigation drawer, and joins a
 * tapped meeting through the Zoom SDK. The data arrives asynchronously: refreshList starts two
 * background tasks, and the receiver registered in onResume replaces the list or updates the
 * drawer counts when their broadcasts come in. Typing in the search field filters the full list
 * mMeetings into mMeetingsFiltered, which the adapter displays and which item clicks index into.
 * The static sMeetingState links joining to returning: a join marks it CONNECTED, and the next
 * onResume opens SendMeetingNotesActivity for that meeting once. The lists and the search state
 * are kept across recreation through onSaveInstanceState.
 */
package britevan.com.tiamdmimssecondopinion.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import britevan.com.tiamdmimssecondopinion.Adapters.MeetingsListAdapter;
import britevan.com.tiamdmimssecondopinion.AsyncTasks.GetInboxMeetingsCountTask;
import britevan.com.tiamdmimssecondopinion.AsyncTasks.GetMeetingsListTask;
import britevan.com.tiamdmimssecondopinion.Classes.SignOut;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.Enums.ZoomMeetingStatus;
import britevan.com.tiamdmimssecondopinion.Models.Meeting;
import britevan.com.tiamdmimssecondopinion.R;
import britevan.com.tiamdmimssecondopinion.Utils.MenuActions;
import britevan.com.tiamdmimssecondopinion.Utils.Utilities;

import us.zoom.sdk.MeetingOptions;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.ZoomSDK;

public class MeetingsActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so each key must match
     * in both places.
     */
    private static final String MEETINGS = "Meetings";
    private static final String MEETINGS_FILTERED = "Meetings_filtered";

    private static final String SEARCH_OPENED = "search_opened";
    private static final String SEARCH_QUERY = "search_query";

    private MeetingsListAdapter adapter;
    private ListView mMeetingsLv;
    /**
     * Full list from the last fetch; every search filters this list, never the already filtered
     * one.
     */
    private ArrayList<Meeting> mMeetings;
    /**
     * List the adapter shows. It starts as the same object as mMeetings and is replaced by a new
     * list on each search, so click positions must be read from here.
     */
    private ArrayList<Meeting> mMeetingsFiltered;
    private MenuItem mSearchAction;
    private boolean mSearchOpened;
    private String mSearchQuery;
    private EditText mSearchEt;
    /**
     * Meeting last tapped, kept so that onResume can hand it to the notes screen when the user
     * comes back.
     */
    Meeting currentMeeting;
    /**
     * Static so the value outlives this instance: IDLE on create, CONNECTED after a join request,
     * and DISCONNECTED once the notes screen has been started.
     */
    public static ZoomMeetingStatus sMeetingState;
    private BroadcastReceiver mReceiver;
    private TextView textNoDataFound;

    private Drawable mIconOpenSearch;
    private Drawable mIconCloseSearch;
    DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetings);

        // Initialize the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_meetings);
        setSupportActionBar(toolbar);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayViewWidth = size.x;

        // Get the DrawerLayout and setup the ActionBarDrawerToggle
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Customise the width of the DrawerLayout
        NavigationView navigationView = findViewById(R.id.nav_view_inbox_list);
        navigationView.setNavigationItemSelectedListener(this);
        ViewGroup.LayoutParams params = navigationView.getLayoutParams();
        // The drawer is as wide as the screen width divided by 1.6, so a screen 1080 px wide gives
        // 675 px.
        params.width = (int) (displayViewWidth/1.6);
        navigationView.setLayoutParams(params);

        // Fetch the meetings list and the inbox/meetings counts
        refreshList();

        // Set up the search view
        mSearchEt = findViewById(R.id.etSearch);
        mSearchEt.addTextChangedListener(new SearchWatcher());

        // Set up view contents
        if (savedInstanceState == null) {
            // Starts empty because the real data comes from the fetch broadcast; the full and
            // filtered fields point to the same list here.
            mMeetings = getInitialListOfMeetings();
            mMeetingsFiltered = mMeetings;
            mSearchOpened = false;
            mSearchQuery = "";
        } else {
            // Restores the lists and search state written in onSaveInstanceState.
            mMeetings = savedInstanceState.getParcelableArrayList(MEETINGS);
            mMeetingsFiltered = savedInstanceState.getParcelableArrayList(MEETINGS_FILTERED);
            mSearchOpened = savedInstanceState.getBoolean(SEARCH_OPENED);
            mSearchQuery = savedInstanceState.getString(SEARCH_QUERY);
        }

        mMeetingsLv = findViewById(R.id.listMeetings);
        // The adapter starts with the filtered list; later searches push new lists into it through
        // update.
        adapter = new MeetingsListAdapter(this, mMeetingsFiltered);
        mMeetingsLv.setAdapter(adapter);
        textNoDataFound = findViewById(R.id.text_no_data_meetings);
        addNavOnclickListeners();

        // Setup OnClickListener for Meetings list
        mMeetingsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list because that is the list the adapter
                // shows.
                currentMeeting = mMeetingsFiltered.get(position);
                joinInvitedMeeting(currentMeeting);
            }
        });

        // Set the initial meeting state
        sMeetingState = ZoomMeetingStatus.IDLE;

        // Setup onClickListener for FAB
        FloatingActionButton fab = findViewById(R.id.fab_refresh_meetings);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshList();
            }
        });
    }

    /**
     * Starts the count and list fetches only when online; offline, it only shows a toast and the
     * current list stays as it is.
     */
    private void refreshList() {
        if (Utilities.isNetworkOnline(this)) {
            GetInboxMeetingsCountTask getInboxMeetingsCountTask = new GetInboxMeetingsCountTask(this, this);
            getInboxMeetingsCountTask.execute();

            GetMeetingsListTask getMeetingsListTask = new GetMeetingsListTask(this, this);
            getMeetingsListTask.execute();
        } else {
            Toast.makeText(TiaMDApp.appContext, getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks connectivity and Zoom SDK initialisation before joining; either failure shows a toast
     * and leaves sMeetingState unchanged.
     */
    public void joinInvitedMeeting(Meeting meeting) {
        if (Utilities.isNetworkOnline(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_please_wait), Toast.LENGTH_LONG).show();

            ZoomSDK zoomSDK = ZoomSDK.getInstance();

            if (!zoomSDK.isInitialized()) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_zoom_sdk_not_initialized), Toast.LENGTH_LONG).show();
                return;
            }

            MeetingService meetingService = zoomSDK.getMeetingService();
            MeetingOptions opts = new MeetingOptions();
            // Turns off the Zoom driving-mode screen for this meeting.
            opts.no_driving_mode = true;

            meetingService.joinMeeting(
                    this,
                    meeting.getMeetingId(),
                    meeting.getHostName(),
                    opts
            );
            // Set as soon as the join request is made, not from a Zoom callback; onResume relies
            // on this value to start the notes screen.
            sMeetingState = ZoomMeetingStatus.CONNECTED;
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MenuActions.initialSetUp(MeetingsActivity.this);
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in the foreground; the two calls must stay paired.
        registerReceiver();
        // On the first return to this screen after a join, this opens the notes screen for
        // currentMeeting; switching to DISCONNECTED stops it from opening again on later resumes.
        if(sMeetingState == ZoomMeetingStatus.CONNECTED){
            Intent intent = new Intent(this, SendMeetingNotesActivity.class);
            intent.putExtra("Meeting", currentMeeting);
            startActivity(intent);
            sMeetingState = ZoomMeetingStatus.DISCONNECTED;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Meeting must be Parcelable for these lists to go into the Bundle.
        outState.putParcelableArrayList(MEETINGS, mMeetings);
        outState.putParcelableArrayList(MEETINGS_FILTERED, mMeetingsFiltered);
        outState.putBoolean(SEARCH_OPENED, mSearchOpened);
        outState.putString(SEARCH_QUERY, mSearchQuery);
    }

    private void registerReceiver() {
        // A new receiver is built on every resume to replace the one removed in onPause.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("TiaMD MIMS SecOp ", "Broadcast Received: " + action);

                String response;

                switch (action) {

                    case "com.britevan.tiamd.BroadcastMessages.fetch_data_success":
                        // The fetched list replaces both lists and gets a fresh adapter, so the
                        // text already in the search field is not applied until it changes again.
                        mMeetings = intent.getParcelableArrayListExtra("b_array");
                        mMeetingsFiltered = mMeetings;
                        adapter =
                                new MeetingsListAdapter(MeetingsActivity.this, mMeetingsFiltered);
                        mMeetingsLv.setAdapter(adapter);
                        break;

                    case "com.britevan.tiamd.BroadcastMessages.fetch_data_failed":
                        // An empty message shows no toast.
                        response = intent.getStringExtra("b_message");
                        if (!response.isEmpty()) {
                            Toast.makeText(TiaMDApp.appContext, response, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case "com.britevan.tiamd.BroadcastMessages.connection_to_server_failed":
                        response = intent.getStringExtra("b_message");
                        if (!response.isEmpty()) {
                            Toast.makeText(TiaMDApp.appContext, response, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case "com.britevan.tiamd.BroadcastMessages.get_count_success":
                        // Both counts arrive as strings: unread inbox messages in b_message and
                        // meetings in b_status.
                        String unreadMessageCount = intent.getStringExtra("b_message");
                        String meetingsCount = intent.getStringExtra("b_status");
                        MenuActions.setInboxMeetingsCount(MeetingsActivity.this,
                                unreadMessageCount, meetingsCount);
                        break;


                    default:
                        break;
                }
            }
        };

        // Only these four actions reach onReceive.
        IntentFilter filter = new IntentFilter("com.britevan.tiamd.BroadcastMessages.fetch_data_success");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.fetch_data_failed");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.connection_to_server_failed");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.get_count_success");

        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    /**
     * Drawer rows are wired as plain views here rather than through onNavigationItemSelected,
     * which returns false.
     */
    private void addNavOnclickListeners() {

        findViewById(R.id.nav_doctor_search_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuActions.startDoctorSearchActivity(getBaseContext(), MeetingsActivity.this, drawer);
            }
        });

        findViewById(R.id.nav_inbox_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuActions.startInboxActivity(getBaseContext(), MeetingsActivity.this, drawer);
            }
        });

        findViewById(R.id.nav_meetings_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen already shows the meetings, so this row only closes the drawer.
                drawer.closeDrawer(Gravity.START);
            }
        });

        findViewById(R.id.nav_logout_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                // Closes the drawer first, then hands the stored session ID to SignOut.
                new SignOut(getApplicationContext(), TiaMDApp.sessionID, "sign_out");
            }
        });
    }

    /**
     * Reads the adapter back from the ListView, so it follows the replacement made when fetched
     * data arrives.
     */
    private MeetingsListAdapter getListAdapter() {
        return (MeetingsListAdapter) mMeetingsLv.getAdapter();
    }

    /**
     * Lower-cases and trims the query, then splits it on commas. A meeting is kept only if the
     * combined text of its join URL, host, day, month and time contains every piece. The pieces
     * are not trimmed one by one, so "smith, mon" looks for "smith" and " mon". An empty query
     * gives one empty piece, which every meeting contains, so the whole list comes back.
     */
    private ArrayList<Meeting> performSearch(List<Meeting> meetings, String query) {
        String[] queryByWords = query.toLowerCase().trim().split(",");
        ArrayList<Meeting> meetingsFiltered = new ArrayList<>();

        for (Meeting meeting : meetings) {
            String content = meeting.getJoinURL().toLowerCase()
                    + " " + meeting.getHostName().toLowerCase()
                    + " " + meeting.getMeetingDay().toLowerCase()
                    + " " + meeting.getMeetingMonth().toLowerCase()
                    + " " + meeting.getMeetingTime().toLowerCase();

            // A meeting matches only if it contains every comma-separated word
            int numberOfMatches = queryByWords.length;
            // Counts down for each matching word and stops at the first miss, and the meeting is
            // added when the count reaches zero, so it is added at most once. With two words, the
            // first hit leaves 1 and the second leaves 0, which adds the meeting.
            for (String word : queryByWords) {
                if (content.contains(word)) {
                    numberOfMatches--;
                    if(numberOfMatches == 0) {
                        meetingsFiltered.add(meeting);
                    }
                } else {
                    break;
                }
            }
        }

        return meetingsFiltered;
    }

    /**
     * Always empty; the list is filled from the fetch broadcast.
     */
    private ArrayList<Meeting> getInitialListOfMeetings() {
        return new ArrayList<>();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false leaves menu item selection unhandled; the drawer rows use the listeners
        // set in addNavOnclickListeners.
        return false;
    }

    private class SearchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Hides the no-results message before each edit; afterTextChanged shows it again if
            // nothing matches.
            textNoDataFound.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //Nothing to do
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each edit filters the full list again, so deleting characters can bring meetings
            // back.
            mSearchQuery = mSearchEt.getText().toString();
            mMeetingsFiltered = performSearch(mMeetings, mSearchQuery);
            getListAdapter().update(mMeetingsFiltered);
            getListAdapter().notifyDataSetChanged();

            // When nothing matches, the list goes empty and the no-results message is shown.
            if(mMeetingsFiltered.size() == 0) {
                textNoDataFound.setVisibility(View.VISIBLE);
            }
        }
    }
}
