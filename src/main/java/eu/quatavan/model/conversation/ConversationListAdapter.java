/*
 * Feeds a list view with conversation headers held in one in-memory list, which addAll and clear
 * change before asking the list to redraw. getView inflates a row only once and keeps its child
 * views in a ViewHolder set as the row's tag. On every call, whether the row is fresh or recycled,
 * it fills each child from the header at that position. Item ids are the header ids.
 */
package eu.quatavan.model.conversation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.ListView;
import android.widget.TextView;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.lib.listview.TimeBaseAdapter;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.conversation.ConversationHeader;
import eu.quatavan.util.DateUtils;
import eu.quatavan.widget.UrlImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per conversation header: the other user, the conversation title, the last message with
 * its relative time (refreshed by TimeBaseAdapter) and the number of unread messages.
 */
public class ConversationListAdapter extends TimeBaseAdapter {

    /**
     * Rows in display order; getItem and getView index straight into this list by position.
     */
    private final List<ConversationHeader> mData = new ArrayList<>();
    private final LayoutInflater mInflater;

    /**
     * Caches a row's child views, so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        UrlImageView photo;
        TextView name;
        TextView title;
        TextView message;
        IconTextView time;
        TextView unread;
    }

    public ConversationListAdapter(Context context, ListView listView) {
        super(context, listView);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Appends in the order given and keeps duplicates; a caller reloading from the start must
     * clear first.
     */
    public void addAll(List<ConversationHeader> headers) {
        mData.addAll(headers);
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ConversationHeader getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The header's own id serves as the item id.
        return mData.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Only a new row is inflated and given a holder; a recycled convertView already carries
        // one as its tag.
        if (v == null) {
            v = mInflater.inflate(R.layout.conversation_list__item, parent, false);

            ViewHolder vh = new ViewHolder();
            vh.photo = (UrlImageView) v.findViewById(R.id.conversation_list_item_photo);
            vh.name = (TextView) v.findViewById(R.id.conversation_list_item_name);
            vh.title = (TextView) v.findViewById(R.id.conversation_list_item_title);
            vh.message = (TextView) v.findViewById(R.id.conversation_list_item_message);
            vh.time = (IconTextView) v.findViewById(R.id.conversation_list_item_time);
            vh.unread = (TextView) v.findViewById(R.id.conversation_list_item_unread);
            v.setTag(vh);
        }

        ViewHolder vh = (ViewHolder) v.getTag();
        ConversationHeader header = getItem(position);
        // The row's photo and name come from the user that users.him() returns.
        User him = header.users.him();

        vh.photo.load(him.pictureUrl);
        vh.name.setText(him.display);

        // Both branches set the visibility explicitly, because a recycled row may still show the
        // previous header's title.
        if (TextUtils.isEmpty(header.title)) {
            vh.title.setVisibility(View.GONE);
        } else {
            vh.title.setText(header.title);
            vh.title.setVisibility(View.VISIBLE);
        }

        vh.message.setText(header.message.content);
        // The time is shown relative to now, from the message's sent time. The {fa-clock-o} prefix
        // is an icon token that IconTextView draws as an icon.
        String since = (String) DateUtils.getRelativeDateTimeString(header.message.timeSent.getTime(), true);
        vh.time.setText("{fa-clock-o} " + since);

        // A positive count shows the badge with that number and the unread background, e.g. unread
        // 3 shows "3". A count of 0 or less hides the badge and restores the normal background,
        // which a recycled row needs.
        if (header.unread > 0) {
            vh.unread.setText(String.valueOf(header.unread));
            vh.unread.setVisibility(View.VISIBLE);
            v.setBackgroundColor(Base.getColor(R.color.conversation_item_bckgnd_unread));
        } else {
            vh.unread.setVisibility(View.GONE);
            v.setBackgroundColor(Base.getColor(R.color.conversation_item_bckgnd));
        }

        return v;
    }
}
