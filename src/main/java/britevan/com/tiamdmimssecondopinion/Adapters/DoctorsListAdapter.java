/*
 * Binds a list of Doctor objects to rows of list_item_doctors. getView reuses rows through
 * ViewHolder tags and passes each photo URL to ImageLoader, which shows a placeholder until the
 * image arrives. The list is shared by reference with the caller, so changes to it appear only
 * after notifyDataSetChanged.
 */
package britevan.com.tiamdmimssecondopinion.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import britevan.com.tiamdmimssecondopinion.ListLazyLoader.ImageLoader;
import britevan.com.tiamdmimssecondopinion.Models.Doctor;
import britevan.com.tiamdmimssecondopinion.R;

/**
 * Adapter for the doctors list, one row per Doctor: name, qualification and photo.
 */
public class DoctorsListAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor's list; positions index into it.
     */
    public ArrayList<Doctor> data = new ArrayList<>();
    public ImageLoader imageLoader;
    private Activity activity;

    public DoctorsListAdapter(Activity context, ArrayList<Doctor> basicList) {
        this.activity = context;
        this.data = basicList;
        // Given the application context, so the loader holds that and not this activity.
        imageLoader = new ImageLoader(activity.getApplicationContext());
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
        // The position serves as the id, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new row, so its views are inflated and looked up once. A
        // recycled row gets its holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.list_item_doctors, null);
            holder.textName = convertView
                    .findViewById(R.id.text_name_doctors);
            holder.textQualification = convertView
                    .findViewById(R.id.text_qualification_doctors);
            holder.imageDoctor = convertView
                    .findViewById(R.id.image_doctor_doctors);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textName.setText(data.get(position).getName());
        holder.textQualification.setText(data.get(position).getQualification());
        // Called for recycled rows too, so ImageLoader records the new URL for this view and drops
        // a late image for the row's earlier doctor.
        imageLoader.DisplayImage(data.get(position).getPhoto(), holder.imageDoctor);

        return convertView;
    }

    /**
     * Only swaps the reference. The caller must call notifyDataSetChanged afterwards.
     */
    public void update(ArrayList<Doctor> doctorArrayList) {
        data = doctorArrayList;
    }

    /**
     * Holds a row's three views so they are not looked up again.
     */
    public static class ViewHolder {
        TextView textName;
        TextView textQualification;
        ImageView imageDoctor;
    }
}
