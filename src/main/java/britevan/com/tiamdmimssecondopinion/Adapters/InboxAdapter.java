/*
 * Binds a list of chat messages to ListView rows. Each row uses a sender or receiver layout
 * depending on whether the message is the user's own. Every getView call inflates a fresh row,
 * builds its holder and writes the sender name with the formatted date. It then sets the body text
 * and hands the row to setChatThread for the bubble background and avatar. An incoming message
 * containing the meeting-link prefix gets a clickable span. The add methods change the backing
 * list in place and do not call notifyDataSetChanged themselves.
 */
package britevan.com.tiamdmimssecondopinion.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.ListLazyLoader.ImageLoader;
import britevan.com.tiamdmimssecondopinion.Models.InboxMessage;
import britevan.com.tiamdmimssecondopinion.Models.InboxUser;
import britevan.com.tiamdmimssecondopinion.R;
import britevan.com.tiamdmimssecondopinion.Utils.RoundedImageView;
import britevan.com.tiamdmimssecondopinion.Utils.Utilities;

public class InboxAdapter extends BaseAdapter {

    /**
     * Prefix searched for in message text; only an incoming message that contains it gets a
     * clickable span.
     */
    private static final String MEETING_LINK = "https://tiaconnect.zoom.us/j/";

    private final List<InboxMessage> inboxMessages;
    private Activity context;
    /**
     * clickableSpan and styledString are replaced on every getView call, so they only ever hold
     * the most recently bound row's values.
     */
    ClickableSpan clickableSpan;
    SpannableString styledString;

    InboxUser inboxuser;

    public ImageLoader imageLoader;

    /**
     * Plain substring test, so the prefix may sit anywhere in the message; a null message makes
     * contains throw.
     */
    private boolean isMessageContainsURL(String msg) {
        return msg.contains(MEETING_LINK);
    }

    public InboxAdapter(Activity context, List<InboxMessage> inboxMessages, InboxUser inboxuser) {
        this.context = context;
        this.inboxMessages = inboxMessages;
        this.inboxuser = inboxuser;
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
        return inboxMessages != null ? inboxMessages.size() : 0;
    }

    public InboxMessage getItem(int position) {
        return inboxMessages != null ? inboxMessages.get(position) : null;
    }

    public long getItemId(int position) {
        // The position doubles as the row id, so every id shifts by one after addOnTop inserts at
        // index 0.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        final InboxMessage inboxMessage = getItem(position);

        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused: a new row is inflated on every call, which is what lets
        // sender and receiver rows use different layouts.
        if (inboxMessage.getIsme()) {
            convertView = vi.inflate(R.layout.list_item_sender_inbox,
                    null);
        } else {
            convertView = vi.inflate(
                    R.layout.list_item_receiver_inbox, null);
        }

        holder = createViewHolder(convertView);
        convertView.setTag(holder);

        holder.txtInfo.setText(inboxMessage.getSender() + "  "
                + Utilities.getLastSeenDateTime(inboxMessage.getDate()));
        // Tapping the span only shows a short "Clicked" toast.
        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Toast.makeText(context, "Clicked", Toast.LENGTH_SHORT).show();
            }
        };

        if (isMessageContainsURL(inboxMessage.getMessage()) && !inboxMessage.getIsme()) {
            styledString = new SpannableString(inboxMessage.getMessage());
            // The span runs from the first occurrence of the prefix to the end of the message, so
            // trailing text is clickable too; e.g. "Join <prefix>123 now" makes "<prefix>123 now"
            // clickable.
            int start = inboxMessage.getMessage().indexOf(MEETING_LINK);
            int end = inboxMessage.getMessage().length();

            styledString.setSpan(clickableSpan, start, end, 0);
            // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
            holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
            holder.txtMessage.setText(styledString);
        } else {
            holder.txtMessage.setText(inboxMessage.getMessage());
        }

        setChatThread(holder, inboxMessage);

        return convertView;
    }

    /**
     * The adapter holds the caller's own list, so appending here changes that list as well.
     */
    public void add(final InboxMessage message) {
        inboxMessages.add(message);
    }

    /**
     * Inserts at index 0, moving every existing message down one position.
     */
    public void addOnTop(final InboxMessage message) {
        inboxMessages.add(0, message);
    }

    public void add(final List<InboxMessage> messages) {
        inboxMessages.addAll(messages);
    }

    private void setChatThread(final ViewHolder holder, final InboxMessage inboxMessage) {

        if (inboxMessage.getIsme()) {
            holder.contentWithBG.setBackgroundResource(R.drawable.ic_out_message_bg);
            // Own messages use the outgoing bubble and an avatar decoded from the file path stored
            // under "doctorImage"; others use the incoming bubble and the partner's photo.
            File imgFile = new File(TiaMDApp.mPref.getString("doctorImage", ""));
            // If the stored path names no existing file, the avatar keeps whatever the inflated
            // layout shows.
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                // The decoded avatar is scaled to 80 by 80 before display.
                myBitmap = imageLoader.getResizedBitmap(myBitmap, 80, 80);

                holder.imageUser.setImageBitmap(myBitmap);
            }
        } else {
            holder.contentWithBG.setBackgroundResource(R.drawable.ic_in_message_bg);
            imageLoader.DisplayImage(inboxuser.getPhoto(), holder.imageUser);
        }
    }

    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = v.findViewById(R.id.txtMessage);
        holder.content = v.findViewById(R.id.content);
        holder.contentWithBG = v.findViewById(R.id.contentWithBackground);
        holder.txtInfo = v.findViewById(R.id.txtInfo);
        holder.imageUser = v.findViewById(R.id.image_user_inbox);
        holder.imageAttachment = v.findViewById(R.id.image_attachment_inbox);

        // Each message text view is registered for the activity's context menu, so a long press on
        // a message opens it.
        context.registerForContextMenu(holder.txtMessage);

        return holder;
    }

    private class ViewHolder {
        public TextView txtMessage;
        public RelativeLayout content;
        public RelativeLayout contentWithBG;
        public TextView txtInfo;
        public RoundedImageView imageUser;
        public ImageView imageAttachment;
    }
}
