/*
 * Lists the doctor's inbox conversations, filters them by a typed name search, and opens a
 * conversation in InboxActivity when one is tapped. GetInboxListTask and GetInboxMeetingsCountTask
 * do the server work. Their results come back as broadcasts to a receiver that lives from onResume
 * to onPause, which replaces the whole list or updates the drawer counters. mInboxUsers holds the
 * full fetched list and mInboxUsersFiltered holds what the adapter shows; they are the same object
 * until SearchWatcher filters. Both lists and the search state are kept across recreation through
 * onSaveInstanceState.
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

import britevan.com.tiamdmimssecondopinion.Adapters.InboxUsersListAdapter;
import britevan.com.tiamdmimssecondopinion.AsyncTasks.GetInboxListTask;
import britevan.com.tiamdmimssecondopinion.AsyncTasks.GetInboxMeetingsCountTask;
import britevan.com.tiamdmimssecondopinion.Classes.SignOut;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.Models.InboxUser;
import britevan.com.tiamdmimssecondopinion.R;
import britevan.com.tiamdmimssecondopinion.Utils.MenuActions;
import britevan.com.tiamdmimssecondopinion.Utils.Utilities;

public class InboxListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
    DrawerLayout drawer;

    private ArrayList<InboxUser> mInboxUsers;
    /**
     * Subset shown by the adapter; it refers to the same object as mInboxUsers until a search
     * runs, so a change to that list is seen through both fields.
     */
    private ArrayList<InboxUser> mInboxUsersFiltered;

    private EditText mSearchEt;
    private boolean mSearchOpened;

    private TextView textNoDataFound;

    private ListView mInboxUsersLv;

    private InboxUsersListAdapter adapter;

    private BroadcastReceiver mReceiver;

    private String mSearchQuery;
    private MenuItem mSearchAction;
    private Drawable mIconOpenSearch;
    private Drawable mIconCloseSearch;

    /**
     * Bundle keys written in onSaveInstanceState; onCreate must read back with the same keys.
     */
    private static final String SEARCH_QUERY  = "search_query";
    private static final String INBOX_USERS   = "InboxUsers";
    private static final String INBOX_USERS_FILTERED   = "InboxUsers_filtered";
    private static final String SEARCH_OPENED = "search_opened";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_list);
        Toolbar toolbar = findViewById(R.id.toolbar_inbox_list);
        setSupportActionBar(toolbar);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayWidth = size.x;

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view_inbox_list);
        navigationView.setNavigationItemSelectedListener(this);
        ViewGroup.LayoutParams params = navigationView.getLayoutParams();
        params.width = (int) (displayWidth / 1.6);
        navigationView.setLayoutParams(params);

        mSearchEt = findViewById(R.id.etSearch);
        // Every edit re-filters the full list; see SearchWatcher.
        mSearchEt.addTextChangedListener(new SearchWatcher());

        // On a fresh start the lists are empty and there is no query; on recreation the saved
        // lists and query come back, so the same rows show until the refresh below answers.
        if (savedInstanceState == null) {
            mInboxUsers = getInitialListOfInboxUsers();
            mInboxUsersFiltered = mInboxUsers;
            mSearchOpened = false;
            mSearchQuery = "";
        }else{
            mInboxUsers = savedInstanceState.getParcelableArrayList(INBOX_USERS);
            mInboxUsersFiltered = savedInstanceState.getParcelableArrayList(INBOX_USERS_FILTERED);
            mSearchOpened = savedInstanceState.getBoolean(SEARCH_OPENED);
            mSearchQuery = savedInstanceState.getString(SEARCH_QUERY);
        }

        mInboxUsersLv = findViewById(R.id.list_inbox_list);
        textNoDataFound = findViewById(R.id.text_no_data_inbox_list);

        // Asks for fresh data even after a restore; the reply replaces both lists, which drops any
        // restored filter.
        refreshList();

        // The adapter is built on the filtered list; getListAdapter later returns whatever adapter
        // the ListView holds at that moment.
        adapter = new InboxUsersListAdapter(this, mInboxUsersFiltered);
        mInboxUsersLv.setAdapter(adapter);

        addNavOnclickListeners();

        mInboxUsersLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawer(GravityCompat.START);
                Intent intent = new Intent(InboxListActivity.this,InboxActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // position indexes the filtered list, which is what the adapter shows; indexing
                // mInboxUsers would open the wrong user while a search is active.
                intent.putExtra("inboxUser", mInboxUsersFiltered.get(position));
                startActivity(intent);
                // This screen finishes itself here, which is why InboxActivity's back handler
                // starts it again.
                finish();
                // The count is set to "0" only on this local object, after startActivity has
                // already been handed the user.
                mInboxUsersFiltered.get(position).setUnreadMessageCount("0");
                adapter.notifyDataSetChanged();
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab_refresh_inbox_list);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same path as the first load; the rows change only when the fetch_data_success
                // broadcast comes back.
                refreshList();
            }
        });
    }

    /**
     * Starts the drawer-count task and the conversation-list fetch when a network is available;
     * offline, it only shows a toast and keeps the current rows.
     */
    private void refreshList() {
        if(Utilities.isNetworkOnline(InboxListActivity.this)){
            GetInboxMeetingsCountTask getInboxMeetingsCountTask = new GetInboxMeetingsCountTask(InboxListActivity.this, InboxListActivity.this);
            getInboxMeetingsCountTask.execute();

            GetInboxListTask getInboxListTask = new GetInboxListTask(InboxListActivity.this, InboxListActivity.this);
            getInboxListTask.execute();
        } else{
            Toast.makeText(TiaMDApp.appContext, getString(R.string.error_no_internet_connection),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MenuActions.initialSetUp(this);
        registerReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves both lists and the search state under the keys that onCreate reads back.
        outState.putParcelableArrayList(INBOX_USERS, mInboxUsers);
        outState.putParcelableArrayList(INBOX_USERS_FILTERED, mInboxUsersFiltered);
        outState.putBoolean(SEARCH_OPENED, mSearchOpened);
        outState.putString(SEARCH_QUERY, mSearchQuery);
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
                    case "com.britevan.tiamd.BroadcastMessages.get_count_success":
                        String unreadMessageCount = intent.getStringExtra("b_message");
                        String meetingsCount = intent.getStringExtra("b_status");

                        MenuActions.setInboxMeetingsCount(InboxListActivity.this, unreadMessageCount, meetingsCount);
                        break;

                    case "com.britevan.tiamd.BroadcastMessages.fetch_data_success":
                        // A new fetch replaces both lists and the adapter, dropping any active
                        // filter even though the search box keeps its text.
                        mInboxUsers = intent.getParcelableArrayListExtra("b_array");
                        mInboxUsersFiltered = mInboxUsers;
                        adapter = new InboxUsersListAdapter(InboxListActivity.this, mInboxUsersFiltered);
                        mInboxUsersLv.setAdapter(adapter);
                        break;

                    case "com.britevan.tiamd.BroadcastMessages.fetch_data_failed":
                        response = intent.getStringExtra("b_message");
                        // An empty b_message shows no toast.
                        if (!response.isEmpty()) {
                            Toast.makeText(TiaMDApp.appContext, response, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    // Server-connection failures are reported the same way as fetch failures, with
                    // the text carried by the broadcast.
                    case "com.britevan.tiamd.BroadcastMessages.connection_to_server_failed":
                        response = intent.getStringExtra("b_message");
                        if (!response.isEmpty()) {
                            Toast.makeText(TiaMDApp.appContext, response, Toast.LENGTH_SHORT).show();
                        }

                        break;
                }
            }
        };

        // InboxActivity also listens for fetch_data_success, but each screen's receiver exists
        // only between its onResume and onPause.
        IntentFilter filter = new IntentFilter("com.britevan.tiamd.BroadcastMessages.get_count_success");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.fetch_data_success");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.fetch_data_failed");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.connection_to_server_failed");
        registerReceiver(mReceiver, filter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume; the receiver field is replaced on every resume, so each
        // registration is undone here before the next one.
        unregisterReceiver(mReceiver);
    }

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
                MenuActions.startDoctorSearchActivity(getBaseContext(), InboxListActivity.this, drawer);
            }
        });
    }

    private void handleInboxActivity() {
        findViewById(R.id.nav_inbox_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is already on screen, so this entry only closes the drawer instead of
                // starting an activity.
                drawer.closeDrawer(GravityCompat.START);
            }
        });
    }

    private void handleMeetingsActivity() {
        findViewById(R.id.nav_meetings_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuActions.startMeetingsActivity(getBaseContext(), InboxListActivity.this, drawer);
            }
        });
    }

    private void handleLogout() {
        findViewById(R.id.nav_logout_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                new SignOut(getApplicationContext(), TiaMDApp.sessionID, "sign_out");
            }
        });
    }

    /**
     * Returns the adapter currently attached to the ListView, the one set by onCreate or by the
     * last fetch_data_success.
     */
    private InboxUsersListAdapter getListAdapter() {
        return (InboxUsersListAdapter) mInboxUsersLv.getAdapter();
    }

    /**
     * Re-runs the search after every change to the search box.
     */
    private class SearchWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Hides the "no data" label before each edit; afterTextChanged shows it again only
            // when the new result is empty.
            textNoDataFound.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Filters the full mInboxUsers each time, never the previous result, so deleting
            // characters widens the result again.
            mSearchQuery = mSearchEt.getText().toString();
            mInboxUsersFiltered = performSearch(mInboxUsers, mSearchQuery);
            // update hands the new list to the existing adapter instead of creating a new one.
            getListAdapter().update(mInboxUsersFiltered);
            getListAdapter().notifyDataSetChanged();
            if (mInboxUsersFiltered.size() == 0){
                textNoDataFound.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps each user whose lower-cased name contains every comma-separated part of the
     * lower-cased query, which is trimmed only at its outer ends. The parts themselves are not
     * trimmed, so "ann, lee" needs " lee" with its leading space. An empty query gives the single
     * part "", which every name contains, so all users match. Example: "An,Na" gives ["an","na"];
     * "Anna" and "Dana" contain both and match, while "Ian" fails on "na".
     */
    private ArrayList<InboxUser> performSearch(List<InboxUser> inboxUsers, String query) {
        // get the search query words
        final String[] queryByWords = query.toLowerCase().trim().split(",");

        // this will store the filtered inbox users list
        final ArrayList<InboxUser> inboxUserFiltered = new ArrayList<>();

        // foreach inbox user in the original list
        for (InboxUser inboxUser : inboxUsers) {
            // getName must return non-null for every user in the list.
            final String content = inboxUser.getName().toLowerCase();
            // Counts down from the number of parts; a user is added once, when the count reaches
            // zero.
            int numberOfMatches = queryByWords.length;

            /* foreach separate word in the search query (split on ","), check if it is contained
             * in the current user's name */
            for (String word : queryByWords) {

                if (content.contains(word)) {
                    numberOfMatches--;

                } else {
                    // The first part that is missing rejects the user without checking the rest.
                    break;
                }

                // all words in the search query matches
                if (numberOfMatches == 0) {
                    inboxUserFiltered.add(inboxUser);
                }
            }
        }
        return inboxUserFiltered;
    }

    /**
     * Starts with an empty list; the rows come from the first fetch.
     */
    private ArrayList<InboxUser> getInitialListOfInboxUsers() {
        return new ArrayList<>();
    }

    @Override
    public void onBackPressed() {
        // Looks the drawer up again; it is the same R.id.drawer_layout view as the field.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else{
            // With the drawer closed, back only finishes this screen and, unlike InboxActivity,
            // does not start another activity.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false here leaves the drawer entries to the click listeners set in
        // addNavOnclickListeners.
        return false;
    }

}
