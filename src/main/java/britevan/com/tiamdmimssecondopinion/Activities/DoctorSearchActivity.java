/*
 * Lists doctors fetched from the server, filters them live as the user types, and opens an inbox
 * conversation with the tapped doctor. onCreate starts the count and doctor-list tasks when
 * online. Their results reach the screen only through the broadcast receiver that onResume
 * registers and onPause unregisters. The full list lives in mDoctors and the shown subset in
 * mDoctorsFiltered; both start as the same list object and diverge only after a search. The lists
 * and the query are kept across recreation through the saved-instance bundle, and a drawer links
 * to doctor search, inbox, meetings and sign-out.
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

import britevan.com.tiamdmimssecondopinion.Adapters.DoctorsListAdapter;
import britevan.com.tiamdmimssecondopinion.AsyncTasks.GetDoctorsListTask;
import britevan.com.tiamdmimssecondopinion.AsyncTasks.GetInboxMeetingsCountTask;
import britevan.com.tiamdmimssecondopinion.Classes.SignOut;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.Models.Doctor;
import britevan.com.tiamdmimssecondopinion.Models.InboxUser;
import britevan.com.tiamdmimssecondopinion.R;
import britevan.com.tiamdmimssecondopinion.Utils.MenuActions;
import britevan.com.tiamdmimssecondopinion.Utils.Utilities;

public class DoctorSearchActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Keys under which onSaveInstanceState stores state and onCreate reads it back.
     */
    private static final String DOCTORS = "doctors";
    private static final String DOCTORS_FILTERED = "doctors_filtered";
    private static final String SEARCH_QUERY = "search_query";
    private static final String SEARCH_OPENED = "search_opened";
    DrawerLayout drawer;
    /**
     * mDoctors holds every doctor received; mDoctorsFiltered is what the list view shows and what
     * click positions index into.
     */
    private ArrayList<Doctor> mDoctors, mDoctorsFiltered;
    private String mSearchQuery;
    private ListView mDoctorsLv;
    private EditText mSearchEt;
    private DoctorsListAdapter adapter;
    private BroadcastReceiver mReceiver;
    private TextView textNoDataFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_search);

        Toolbar toolbar = findViewById(R.id.toolbar_doctor_search);
        setSupportActionBar(toolbar);

        // Set nav_view width dynamically
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayViewWidth = size.x;

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view_doctor_search);
        navigationView.setNavigationItemSelectedListener(this);

        ViewGroup.LayoutParams params = navigationView.getLayoutParams();
        // The drawer width is the screen width divided by 1.6, truncated to int; a 1080-pixel-wide
        // display gives 675 pixels.
        params.width = (int) (displayViewWidth / 1.6);
        navigationView.setLayoutParams(params);

        // Get InboxUserMessages and Meetings count if network present
        if (Utilities.isNetworkOnline(this)) {
            GetInboxMeetingsCountTask getInboxMeetingsCountTask = new GetInboxMeetingsCountTask(this, this);
            getInboxMeetingsCountTask.execute();

            // Get Doctors List
            GetDoctorsListTask getDoctorsListTask = new GetDoctorsListTask(this, this);
            getDoctorsListTask.execute();
        } else {
            Toast.makeText(TiaMDApp.appContext
                    , getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
        }

        mSearchEt = findViewById(R.id.etSearch);
        mSearchEt.addTextChangedListener(new SearchWatcher());

        // A fresh start begins with an empty list that the fetch broadcast later replaces; after
        // recreation the bundle restores what onSaveInstanceState wrote, though the fetch above
        // may still replace it when its broadcast arrives.
        if (savedInstanceState == null) {
            mDoctors = getInitialListOfDoctors();
            // Same object, so with no query the shown list is the full list.
            mDoctorsFiltered = mDoctors;
            mSearchQuery = "";

        } else {
            mDoctors = savedInstanceState.getParcelableArrayList(DOCTORS);
            mDoctorsFiltered = savedInstanceState.getParcelableArrayList(DOCTORS_FILTERED);
            mSearchQuery = savedInstanceState.getString(SEARCH_QUERY);
        }

        mDoctorsLv = findViewById(R.id.listDoctors);
        // The adapter is built on the filtered list; later searches push new lists through update
        // instead of replacing the adapter.
        adapter = new DoctorsListAdapter(this, mDoctorsFiltered);
        mDoctorsLv.setAdapter(adapter);

        textNoDataFound = findViewById(R.id.text_no_data_doctor_search);

        addNavOnclickListeners();

        mDoctorsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Close Navigation Drawer
                drawer.closeDrawer(GravityCompat.START);

                Intent intent = new Intent(DoctorSearchActivity.this, InboxActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                InboxUser inboxUser = new InboxUser();
                // Position indexes the filtered list because that is the list the adapter
                // displays; indexing mDoctors would open the wrong doctor once a search has
                // narrowed the results.
                inboxUser.setFromId(mDoctorsFiltered.get(position).getId());
                inboxUser.setName(mDoctorsFiltered.get(position).getName());
                inboxUser.setPhoto(mDoctorsFiltered.get(position).getPhoto());

                // The doctor's id becomes the from-id of an InboxUser passed under the "inboxUser"
                // extra; this activity then finishes, so Back does not return to the search.
                intent.putExtra("inboxUser", inboxUser);
                startActivity(intent);

                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, pairing each registration with the unregister in onPause.
        MenuActions.initialSetUp(this);
        registerReceiver();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves both lists and the query so recreation can show them without waiting for a
        // refetch.
        outState.putParcelableArrayList(DOCTORS, mDoctors);
        outState.putParcelableArrayList(DOCTORS_FILTERED, mDoctorsFiltered);
        outState.putString(SEARCH_QUERY, mSearchQuery);
    }

    private void registerReceiver() {
        // A new receiver is created each time, so mReceiver always refers to the one onPause must
        // unregister.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String response;
                Log.d("TiaMD MIMS SecOp ", "Broadcast Received: " + action);

                switch (action) {
                    case "com.britevan.tiamd.BroadcastMessages.fetch_data_success":
                        // A successful fetch replaces the full list and resets the shown list to
                        // it, discarding any filter; a new adapter is set because the old one
                        // still holds the previous list.
                        mDoctors = intent.getParcelableArrayListExtra("b_array");
                        mDoctorsFiltered = mDoctors;

                        // Display data
                        adapter = new DoctorsListAdapter(DoctorSearchActivity.this, mDoctorsFiltered);
                        mDoctorsLv.setAdapter(adapter);
                        break;

                    case "com.britevan.tiamd.BroadcastMessages.image_created":
                        // Redraws the current rows without changing either list.
                        adapter.notifyDataSetChanged();
                        break;

                    case "com.britevan.tiamd.BroadcastMessages.fetch_data_failed":
                        // Both failure actions show their message only when it is non-empty, so a
                        // blank message produces no toast.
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
                        // The count broadcast carries unread messages in b_message and meetings in
                        // b_status; both are handed to MenuActions along with this activity.
                        String unreadMessageCount = intent.getStringExtra("b_message");
                        String meetingsCount = intent.getStringExtra("b_status");

                        MenuActions.setInboxMeetingsCount(DoctorSearchActivity.this, unreadMessageCount, meetingsCount);
                        break;
                }
            }
        };

        // Create a new IntentFilter, specifying the broadcast messages in which our
        // BroadcastReceiver is interested
        IntentFilter filter = new IntentFilter("com.britevan.tiamd.BroadcastMessages.fetch_data_success");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.fetch_data_failed");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.connection_to_server_failed");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.image_created");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.get_count_success");

        // Register the BroadcastReceiver
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregisters the receiver made in the latest onResume, so broadcasts sent while paused
        // are not seen.
        unregisterReceiver(mReceiver);
    }

    /**
     * Drawer entries are wired as plain view click listeners; onNavigationItemSelected plays no
     * part in them.
     */
    private void addNavOnclickListeners() {
        // Close Drawer when clicked on Doctor Search
        findViewById(R.id.nav_doctor_search_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close Navigation Drawer
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        findViewById(R.id.nav_inbox_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuActions.startInboxActivity(getBaseContext(), DoctorSearchActivity.this, drawer);
            }
        });

        findViewById(R.id.nav_meetings_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuActions.startMeetingsActivity(getBaseContext(), DoctorSearchActivity.this, drawer);
            }
        });

        findViewById(R.id.nav_logout_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close Navigation Drawer
                drawer.closeDrawer(GravityCompat.START);

                // Sign-out runs with the application context and the session id held in TiaMDApp.
                new SignOut(getApplicationContext(), TiaMDApp.sessionID, "sign_out");
            }
        });
    }

    private DoctorsListAdapter getListAdapter() {
        // Reads the list view's current adapter, so it follows the replacement made after a fetch.
        return (DoctorsListAdapter) mDoctorsLv.getAdapter();
    }


    private ArrayList<Doctor> performSearch(List<Doctor> doctors, String query) {
        // Lower-cases and trims the whole query, then splits it on commas; the parts are not
        // trimmed, so "john, cardio" gives "john" and " cardio", and the leading space must match
        // too.
        query = query.toLowerCase().trim();
        String queryArr[] = query.split(",");

        final ArrayList<Doctor> doctorsFiltered = new ArrayList<>();

        for (Doctor doctor : doctors) {

            // Name and qualification are joined with a space, so a word is looked for in both
            // fields at once.
            String content = doctor.getName().toLowerCase() + " " + doctor.getQualification().toLowerCase();

            // A doctor matches only when every comma-separated word is found
            int numberOfMatches = queryArr.length;
            for (String word : queryArr) {
                if (!content.contains(word)) break;
                numberOfMatches--;

                if (numberOfMatches == 0) {
                    doctorsFiltered.add(doctor);
                }
            }
        }
        return doctorsFiltered;
    }

    private ArrayList<Doctor> getInitialListOfDoctors() {

        // Starts empty; the data arrives later through the fetch broadcast.
        return new ArrayList<>();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only a second Back leaves the screen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returns false, so items chosen through the navigation view are not shown as selected.
        return false;
    }

    private class SearchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Hides the no-results text before each edit; afterTextChanged shows it again if the
            // new search finds nothing.
            textNoDataFound.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each edit refilters the full mDoctors list, not the previous result, so deleting
            // characters widens the results again.
            mSearchQuery = mSearchEt.getText().toString().trim();

            mDoctorsFiltered = performSearch(mDoctors, mSearchQuery);
            // The adapter receives the new list through update and then redraws.
            getListAdapter().update(mDoctorsFiltered);
            getListAdapter().notifyDataSetChanged();

            if (mDoctorsFiltered.size() == 0)
                textNoDataFound.setVisibility(View.VISIBLE);
        }
    }
}
