/*
 * Binds meetings to list rows showing the meeting id, host name, day, month, time and duration.
 * Rows are recycled through a ViewHolder kept in each row's tag, so views are looked up only once
 * per inflated row. Each bind reads the meeting by position from the list passed to the
 * constructor or swapped in by update.
 */
package britevan.com.tiamdmimssecondopinion.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import britevan.com.tiamdmimssecondopinion.Models.Meeting;
import britevan.com.tiamdmimssecondopinion.R;

public class MeetingsListAdapter extends BaseAdapter {

    public ArrayList<Meeting> data = new ArrayList<>();
    private Activity activity;

    public MeetingsListAdapter(Activity context, ArrayList<Meeting> basicList) {
        this.activity = context;
        // Holds the caller's list by reference; later changes to that list show after the adapter
        // is notified.
        this.data = basicList;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new row; otherwise the row and its cached views are reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.list_item_meetings, null);
            holder.textMeetingName = convertView
                    .findViewById(R.id.text_meeting_name_meetings);
            holder.textParticipantsName = convertView
                    .findViewById(R.id.text_participant_name_meetings);
            holder.textMeetingDay = convertView
                    .findViewById(R.id.textDay_meetings);
            holder.textMeetingMonth = convertView
                    .findViewById(R.id.textMonth_meetings);
            holder.textMeetingTime = convertView
                    .findViewById(R.id.textTime_meetings);
            holder.textMeetingDuration = convertView
                    .findViewById(R.id.text_duration_meetings);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field is rewritten on each bind, so a recycled row never keeps text from an
        // earlier meeting.
        holder.textMeetingName.setText("Meeting ID: " + data.get(position).getMeetingId());
        holder.textParticipantsName.setText(data.get(position).getHostName());
        holder.textMeetingDay.setText(data.get(position).getMeetingDay());
        holder.textMeetingMonth.setText(data.get(position).getMeetingMonth());
        holder.textMeetingTime.setText(data.get(position).getMeetingTime());
        // Duration gets a " Min" suffix, e.g. 30 becomes "30 Min".
        holder.textMeetingDuration.setText(data.get(position).getMeetingDuration() + " Min");

        return convertView;
    }

    /**
     * Swaps the list reference only; the list redraws after notifyDataSetChanged.
     */
    public void update(ArrayList<Meeting> meetingArrayList) {
        data = meetingArrayList;
    }

    public static class ViewHolder {
        TextView textMeetingName;
        TextView textParticipantsName;
        TextView textMeetingDay;
        TextView textMeetingMonth;
        TextView textMeetingTime;
        TextView textMeetingDuration;
    }
}
