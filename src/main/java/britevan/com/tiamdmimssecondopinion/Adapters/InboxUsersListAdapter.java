/*
 * Binds conversation summaries to list rows showing name, last-seen text, a shortened last
 * message, an unread badge and a photo. Rows are recycled: a row is inflated only when convertView
 * is null, and its child views are cached in a ViewHolder kept in the row's tag. Each bind reads
 * the item by position from the list given to the constructor or swapped in by update.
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
import britevan.com.tiamdmimssecondopinion.Models.InboxUser;
import britevan.com.tiamdmimssecondopinion.R;

public class InboxUsersListAdapter extends BaseAdapter {

    public ArrayList<InboxUser> data = new ArrayList<>();
    public ImageLoader imageLoader;
    private Activity activity;

    public InboxUsersListAdapter(Activity context, ArrayList<InboxUser> basicList) {
        this.activity = context;
        // Replaces the empty default list with the caller's list, held by reference.
        this.data = basicList;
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up only when a row is first inflated; a recycled row gets them back
        // from its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.list_item_inbox_list, null);
            holder.textName = convertView
                    .findViewById(R.id.textName_inbox_list);
            holder.textLastSeen = convertView
                    .findViewById(R.id.text_last_seen_inbox_list);
            holder.textLastMessage = convertView
                    .findViewById(R.id.text_last_message_inbox_list);
            holder.textUnreadCount = convertView
                    .findViewById(R.id.text_unread_count_inbox_list);
            holder.imageInboxUser = convertView
                    .findViewById(R.id.image_user_inbox_list);
            holder.imageInboxCountBg = convertView
                    .findViewById(R.id.image_inbox_count_bg_inboxlist);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textName.setText(data.get(position).getName());
        holder.textLastSeen.setText(data.get(position).getLastSeen());
        // Messages longer than 20 characters are cut to their first 20 plus "..."; e.g. a
        // 25-character message shows 20 characters and the ellipsis.
        if (data.get(position).getLastMessage().length() > 20) {
            holder.textLastMessage.setText(data.get(position).getLastMessage().substring(0, 20) + "...");
        } else {
            holder.textLastMessage.setText(data.get(position).getLastMessage());
        }

        // The unread count arrives as a string and must parse as an integer, otherwise parseInt
        // throws NumberFormatException.
        if (Integer.parseInt(data.get(position).getUnreadMessageCount()) > 0) {
            holder.imageInboxCountBg.setVisibility(View.VISIBLE);
            holder.textUnreadCount.setVisibility(View.VISIBLE);
            holder.textUnreadCount.setText(data.get(position).getUnreadMessageCount());
        } else {
            // Hiding the badge here matters because a recycled row may still show it from an
            // earlier item; INVISIBLE keeps the badge's space in the layout.
            holder.imageInboxCountBg.setVisibility(View.INVISIBLE);
            holder.textUnreadCount.setVisibility(View.INVISIBLE);
        }

        imageLoader.DisplayImage(data.get(position).getPhoto(), holder.imageInboxUser);

        return convertView;
    }

    /**
     * Only swaps the reference; the list redraws after the caller calls notifyDataSetChanged.
     */
    public void update(ArrayList<InboxUser> InboxUserArrayList) {
        data = InboxUserArrayList;
    }

    public static class ViewHolder {
        TextView textName;
        TextView textLastSeen;
        TextView textLastMessage;
        TextView textUnreadCount;
        ImageView imageInboxUser;
        ImageView imageInboxCountBg;
    }
}
