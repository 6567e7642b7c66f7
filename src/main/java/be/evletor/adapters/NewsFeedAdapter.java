/*
 * Lists news messages from a cursor. bindView looks up the title and date views on each bind and
 * applies the typeface. It repairs the title text with EncodingUtil, then turns the RSS start and
 * end dates into a "from" or "from–to" sentence.
 */
package be.evletor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.util.DateUtil;
import be.evletor.util.EncodingUtil;

/**
 * Cursor adapter presenting the list of news messages.
 */
public class NewsFeedAdapter extends STIBCursorAdapter {

	private Typeface face = null;

	public NewsFeedAdapter(Context ctx, Cursor c) {
		super(ctx, c, true);

		this.face = Typeface.createFromAsset(ctx.getAssets(), "fonts/BRUSSELR.TTF");
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cr) {
		super.bindView(view, ctx, cr);

		TextView title = (TextView) view.findViewById(R.id.textViewTitle);
		title.setTypeface(this.face);
		
		TextView date = (TextView) view.findViewById(R.id.textViewDate);
		date.setTypeface(this.face);

		String name = cr.getString(cr.getColumnIndex("title"));
		String startDate = cr.getString(cr.getColumnIndex("startdate"));
		String endDate = cr.getString(cr.getColumnIndex("enddate"));

		// The RSS date is parsed and reformatted, and a " 00:00" time is removed, so midnight-only
		// dates show just the day.
		startDate = DateUtil.formatDateForInfo(DateUtil.getDateFromRSS(startDate));
		if (startDate != null && startDate.length() > 0) {
			startDate = startDate.replace(" 00:00", "");
		}

		endDate = DateUtil.formatDateForInfo(DateUtil.getDateFromRSS(endDate));
		if (endDate != null && endDate.length() > 0) {
			endDate = endDate.replace(" 00:00", "");
		}

		title.setText(EncodingUtil.fixEncoding(name));
		date.setText(startDate + (endDate != null && endDate.length() > 0 ? " - " : " - ...") + endDate);

		// A null or empty end date selects the open-ended worksfrom format with only the start
		// date.
		if (endDate != null && endDate.length() > 0) {
			date.setText(String.format(ctx.getString(R.string.worksfromto), startDate, endDate));
		} else {
			date.setText(String.format(ctx.getString(R.string.worksfrom), startDate));
		}

	}

	@Override
	public View newView(Context ctx, Cursor cr, ViewGroup parent) {
		// No view holder is kept. Child views are found again on every bind.
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.listitemnews, null);

		return view;
	}
}
