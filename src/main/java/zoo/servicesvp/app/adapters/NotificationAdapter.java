/*
 * Binds notification items to item_notification rows and turns a tap into a read action. Each row
 * shows the title, date and message, and read items also get the seen text and a grey dot. Tapping
 * an unread item sets its flag locally, asks the hosting NotificationActivity to record the read
 * by ID, and redraws the list. Any tap then tries to open the item's URL in another app.
 */
package zoo.servicesvp.app.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import zoo.servicesvp.app.R;
import zoo.servicesvp.app.activities.NotificationActivity;
import zoo.servicesvp.app.models.response.NotificationResponse;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is used as is: items are read by position on every bind, and their read
     * flag is changed in place on tap.
     */
    public List<NotificationResponse.Data.Item> notifications;
    private Context mContext;
    private int mTrackPlaying = -1;


    /**
     * mContext inflates rows, loads drawables and starts URL intents, and a tap casts it to
     * NotificationActivity, so it must be that activity.
     */
    public NotificationAdapter(List<NotificationResponse.Data.Item> notifications, Context mContext) {
        this.notifications = notifications;
        this.mContext = mContext;
    }

    public void setTrackPlaying(int trackPlaying) {
        mTrackPlaying = trackPlaying;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).
                inflate(R.layout.item_notification, parent, false);

        return new NotificationAdapter.CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NotificationAdapter.CustomViewHolder) {
            // cast holder to CustomViewHolder and set data
            NotificationResponse.Data.Item notification = notifications.get(position);
            NotificationAdapter.CustomViewHolder customViewHolder = (NotificationAdapter.CustomViewHolder) holder;
            // Only the read case is styled here; an unread row keeps the views as they were
            // inflated.
            if (notification.getRead()) {
                customViewHolder.txtSeen.setVisibility(View.VISIBLE);
                customViewHolder.imgSeen.setImageDrawable(mContext.getResources().getDrawable(R.drawable.gray_dote_border));
            }
            customViewHolder.txtMessage.setText(notification.getMessage());
            customViewHolder.txtDate.setText(notification.getCreated());
            customViewHolder.txtName.setText(notification.getTitle());

            customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before notifyDataSetChanged so the rebind draws the row as
                    // seen, and a second tap does not send the same ID again.
                    if (!notification.getRead()){
                        notification.setRead(true);
                        ((NotificationActivity) mContext).readNotification(notification.getID());
                        notifyDataSetChanged();
                    }
                    // The URL is opened on every tap, read or not; a notification without one,
                    // or with one that no app opens, only counts as read.
                    if (notification.getURL() == null) return;
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getURL()));
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }


                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position gives every row its own view type, so a holder is only rebound at the
     * position it was created for; onCreateViewHolder ignores viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    /**
     * Caches the row's views. txtSeen and imgSeen are only changed when the item is read.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtDate;
        private TextView txtMessage;
        private TextView txtSeen;
        private ImageView imgSeen;

        public CustomViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txtName);
            txtDate = view.findViewById(R.id.txtDate);
            txtMessage = view.findViewById(R.id.txtMessage);
            txtSeen = view.findViewById(R.id.txtSeen);
            imgSeen = view.findViewById(R.id.imgSeen);
        }
    }
}
