/*
 * Shows one interruption message as a single list row. The constructor loads the typeface once,
 * and every getView call reuses it.
 */
package be.evletor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.messages.InterruptionMessage;

public class InterruptionAdapter extends BaseAdapter {

	protected InterruptionMessage msg = null;
	protected Context ctx = null;
	protected Typeface face = null;

	public InterruptionAdapter(Context ctx, InterruptionMessage msg) {
		this.ctx = ctx;
		this.msg = msg;

		this.face = Typeface.createFromAsset(ctx.getAssets(), "fonts/BRUSSELR.TTF");
	}

	@Override
	public int getCount() {
		// The list always has exactly one row, and that row holds the whole message.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return this.msg;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;

		// A recycled view is reused only when its id is information_content. Any other recycled
		// view is dropped and a fresh item layout is inflated.
		if (view == null || view.getId() != R.id.information_content) {
			view = LayoutInflater.from(ctx).inflate(R.layout.informationmessageitem, null);
			holder = new ViewHolder();
			holder.informationView = (TextView) view.findViewById(R.id.information);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Message mode 2 gets a red background with white text. Every other mode gets a plain
		// white background.
		if (msg.getMessageMode() == 2) {
			view.setBackgroundColor(Color.rgb(204, 0, 0));
			holder.informationView.setTextColor(Color.WHITE);
		} else {
			view.setBackgroundColor(Color.WHITE);
		}

		holder.informationView.setText(msg.getMessage());
		holder.informationView.setTypeface(this.face);

		return view;
	}

	static class ViewHolder {

		/**
		 * Holds our information
		 */
		TextView informationView;
	}
}
