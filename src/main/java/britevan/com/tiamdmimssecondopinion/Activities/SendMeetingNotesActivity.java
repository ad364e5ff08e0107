/*
 * Shows the details of the meeting just joined, lets the user write a titled note, and on
 * confirmation turns the note into a PDF and uploads it. The meeting comes from the "Meeting"
 * extra that MeetingsActivity.onResume puts on the intent. The floating button asks for
 * confirmation in a Snackbar; its Confirm action builds the PDF with PDFCreator and starts
 * UploadFileToServerTask, which updates the progress bar and the percentage text. Upload results
 * come back as broadcasts, handled by a receiver registered in onResume and removed in onPause; on
 * success, a new MeetingsActivity is started and this screen closes.
 */
package britevan.com.tiamdmimssecondopinion.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import britevan.com.tiamdmimssecondopinion.AsyncTasks.UploadFileToServerTask;
import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.Models.Meeting;
import britevan.com.tiamdmimssecondopinion.R;
import britevan.com.tiamdmimssecondopinion.Utils.PDFCreator;

public class SendMeetingNotesActivity extends AppCompatActivity {

    TextView textMeetingId, textMeetingDateTime, textMeetingHost, textMeetingDuration;
    EditText editNoteTitle, editNote;
    /**
     * Stays null when the activity starts without the "Meeting" extra; the labels then keep their
     * layout text.
     */
    Meeting meeting;
    private BroadcastReceiver mReceiver;
    ProgressBar progressBar;
    TextView txtPercentage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_meeting_notes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        textMeetingId = findViewById(R.id.text_meeting_id_send_notes);
        textMeetingDateTime = findViewById(R.id.text_meeting_datetime_send_notes);
        textMeetingDuration = findViewById(R.id.text_meeting_duration_send_notes);
        textMeetingHost = findViewById(R.id.text_meeting_host_send_notes);
        editNoteTitle = findViewById(R.id.edit_title_meeting_send_notes);
        editNote = findViewById(R.id.edit_notes_meeting_send_notes);
        progressBar = findViewById(R.id.progressBar);
        txtPercentage = findViewById(R.id.txtPercentage);

        // The labels are filled only when the extra is present. The date line reads day, month, a
        // comma, year, then time.
        if (getIntent().hasExtra("Meeting")){
            meeting = getIntent().getExtras().getParcelable("Meeting");
            textMeetingId.setText("Meeting Id: " + meeting.getMeetingId());
            textMeetingDateTime.setText("Scheduled On: " + meeting.getMeetingDay() + " " +
                                            meeting.getMeetingMonth() + ", " + meeting.getMeetingYear() +
                                            " " + meeting.getMeetingTime());
            // A duration of 45 shows as "Duration: 45 Mins".
            textMeetingDuration.setText("Duration: " + meeting.getMeetingDuration() + " Mins");
            textMeetingHost.setText("Hosted By: " + meeting.getHostName());
        }

        FloatingActionButton fab = findViewById(R.id.fab_send_notes);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is created or uploaded until Confirm is pressed while the Snackbar is
                // still showing.
                Snackbar snackbar = Snackbar.make(view, "Upload Meeting Notes?", Snackbar.LENGTH_LONG)
                        .setAction("Confirm", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The PDF is built from the stored doctor name, the current title and note
                        // text, and the meeting; the returned path is the file that gets uploaded.
                        String filePath = PDFCreator.createPDF(TiaMDApp.doctorName, editNoteTitle.getText().toString()
                                , editNote.getText().toString(), meeting);
                        Log.d("TiaMD MIMS SecOp ", " File Created " + filePath);

                        // Start the progress bar and the file upload simultaneously
                        UploadFileToServerTask uploadFileToServerTask = new UploadFileToServerTask(SendMeetingNotesActivity.this.getBaseContext(),
                                SendMeetingNotesActivity.this, progressBar, txtPercentage, filePath, meeting.getHostId());
                        uploadFileToServerTask.execute();


                    }
                });
                snackbar.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so results broadcast while the screen is
        // paused are not received here.
        registerReceiver();
    }

    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intentResult) {
                String action = intentResult.getAction();
                Log.d("TiaMD MIMS SecOp ", "Broadcast Received: " + action);

                String response;

                switch (action){
                    case "com.britevan.tiamd.BroadcastMessages.upload_success":
                        response = intentResult.getStringExtra("b_message");
                        if (!response.isEmpty()){
                            Toast.makeText(TiaMDApp.appContext, response, Toast.LENGTH_SHORT).show();
                        }
                        // On success this starts a new MeetingsActivity and finishes this screen,
                        // so Back does not return to the note that was sent; an empty message only
                        // skips the toast.
                        Intent intent = new Intent(SendMeetingNotesActivity.this, MeetingsActivity.class);
                        startActivity(intent);
                        finish();
                        break;

                    // Failure, a failed server connection and cancellation only show the message,
                    // and the screen stays open so the user can confirm again.
                    case "com.britevan.tiamd.BroadcastMessages.upload_failed":
                        response = intentResult.getStringExtra("b_message");
                        if (!response.isEmpty()){
                            Toast.makeText(TiaMDApp.appContext, response, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case "com.britevan.tiamd.BroadcastMessages.connection_to_server_failed":
                        response = intentResult.getStringExtra("b_message");
                        if (!response.isEmpty()){
                            Toast.makeText(TiaMDApp.appContext, response, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "com.britevan.tiamd.BroadcastMessages.upload_cancelled":
                        response = intentResult.getStringExtra("b_message");
                        if (!response.isEmpty()){
                            Toast.makeText(TiaMDApp.appContext, response, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.britevan.tiamd.BroadcastMessages.upload_success");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.upload_failed");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.connection_to_server_failed");
        filter.addAction("com.britevan.tiamd.BroadcastMessages.upload_cancelled");

        registerReceiver(mReceiver,filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }
}
