/*
 * Shows notifications in a list that can be refreshed. Each row's icon comes from its security
 * flag and read flag. Its title, date and message use a bold font until the notification is read.
 * Rows are added, replaced by position or cleared by the host. The host also gets row taps through
 * an optional OnItemClickListener.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.onyizreload.w38s.R;

import java.util.ArrayList;

import app.settings2.NotificationItem;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private final ArrayList<NotificationItem> items = new ArrayList<>();
    /**
     * Optional; taps are ignored while it is null.
     */
    private OnItemClickListener listener;

    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView icon;
        TextView title, date, message;

        NotificationViewHolder(@NonNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            message = itemView.findViewById(R.id.message);

            view = itemView;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Lets the click handler look up the notification at the reported position.
     */
    public NotificationItem getItem(int position) {
        return items.get(position);
    }

    public void addItem(NotificationItem item) {
        this.items.add(item);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Replaces an existing row. The position must already be in range, because ArrayList.set
     * throws otherwise.
     */
    public void updateItem(NotificationItem item, int position) {
        this.items.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Empties the list and redraws it as a whole instead of reporting each removal.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        NotificationItem item = items.get(position);

        Context context = holder.view.getContext();
        // A security notice always gets the security icon. Any other notice gets the outlined bell
        // once read and the filled bell while unread.
        int iconId = R.drawable.ic_security_black_24dp;
        if(!item.isSecurity())
            iconId = item.isRead() ? R.drawable.ic_notifications_none_black_24dp : R.drawable.ic_notifications_black_24dp;
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, iconId));
        holder.title.setText(item.getTitle());
        holder.date.setText(item.getDate());
        // Line breaks become spaces so the preview stays on one line. CRLF is matched first, so
        // "a\r\nb" becomes "a b" with one space, not two.
        holder.message.setText(item.getMessage().replaceAll("\\r\\n|\\r|\\n", " "));

        // unread notifications use the bold font
        AssetManager assets = context.getAssets();
        int fontId = R.string.font_bold;
        if(item.isRead())
            fontId = R.string.font;
        // The asset path of the font comes from a string resource. A new Typeface is built from
        // assets on each bind.
        Typeface typeface = Typeface.createFromAsset(assets, context.getString(fontId));
        holder.title.setTypeface(typeface);
        holder.message.setTypeface(typeface);
        holder.date.setTypeface(typeface);

        // The position is captured when the row is bound, and that value is what the listener
        // receives.
        holder.view.setOnClickListener(v -> onItemClicked(position, v));
    }

    private void onItemClicked(int position, View view) {
        if(listener != null)
            listener.onItemClick(view, position);
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.notifications_list, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
