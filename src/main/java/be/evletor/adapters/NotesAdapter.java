/*
 * Shows a schedule's notes as list rows. Each Note's indicator goes into the bold hour field, and
 * its destination, after EncodingUtil.fixEncoding, goes into the regular minutes field. Both
 * Brussels typefaces are loaded once in the constructor and set only when a row view is first
 * inflated; recycled rows keep them through the ViewHolder tag.
 */
package be.evletor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.model.Note;
import be.evletor.util.EncodingUtil;

import java.util.List;

public class NotesAdapter extends ArrayAdapter<Note> {
    private Context mContext;

    public NotesAdapter(Context ctx) {
        super(ctx, R.layout.scheduleitem);
        mContext = ctx;
        face = Typeface.createFromAsset(ctx.getAssets(), "fonts/BRUSSELR.TTF");
        boldface = Typeface.createFromAsset(ctx.getAssets(), "fonts/BRUSSELB.TTF");
    }

    /**
     * Replaces the whole content rather than appending: clear() runs first, then each note is
     * added in list order.
     */
    public void addAll(List<Note> notes) {
        clear();
        for (Note n : notes) {
            add(n);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder = null;
        // A recycled view is reused only when its tag is a ViewHolder; any other view is replaced
        // by a fresh scheduleitem row.
        if (v != null && v.getTag() instanceof ViewHolder) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            v = LayoutInflater.from(mContext).inflate(R.layout.scheduleitem, parent, false);
            viewHolder = new ViewHolder();
            v.setTag(viewHolder);
            viewHolder.hourView = (TextView) v.findViewById(R.id.scheduleitem_hour);
            viewHolder.minutesView = (TextView) v.findViewById(R.id.scheduleitem_minutes);
            viewHolder.hourView.setTypeface(boldface);
            viewHolder.minutesView.setTypeface(face);
        }
        viewHolder.hourView.setText(getItem(position).indicator);
        viewHolder.minutesView.setText(EncodingUtil.fixEncoding(getItem(position).destination));
        // The background follows the row's place in the list: with three notes, rows 0, 1 and 2
        // get top, middle and bottom, and a lone note gets the single background.
        if (getCount() == 1) {
            v.setBackgroundResource(R.drawable.bg_list_item_single);
        } else if (position == 0) {
            v.setBackgroundResource(R.drawable.bg_list_item_top);
        } else if (position == getCount() - 1) {
            v.setBackgroundResource(R.drawable.bg_list_item_bottom);
        } else {
            v.setBackgroundResource(R.drawable.bg_list_item_middle);
        }
        return v;
    }

    static class ViewHolder {
        TextView
                hourView,
                minutesView;
    }

    protected final Typeface
            face, boldface;
}
