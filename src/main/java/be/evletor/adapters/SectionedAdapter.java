package be.evletor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list made of sections, each a header row followed by the rows of its own adapter. The header
 * rows come from a {@link HeaderAdapter} on the section titles, with the given header layout (0
 * gives a blank spacer row). Header rows can't be selected; getItem of a header row is its title.
 */
public abstract class SectionedAdapter extends BaseAdapter {

	public static final int TYPE_SECTION_HEADER = 0;
	public static final int TYPE_SECTION_ITEM = 1;

	protected Context context;

	private final ArrayList<String> titles = new ArrayList<String>();
	private final ArrayList<ListAdapter> sections = new ArrayList<ListAdapter>();
	private final HeaderAdapter headerAdapter;

	public SectionedAdapter(Context context, int headerLayoutId) {
		this.context = context;
		this.headerAdapter = new HeaderAdapter(context, titles, headerLayoutId);
	}

	public void addSection(String title, ListAdapter adapter) {
		titles.add(title);
		sections.add(adapter);
	}

	public void clear() {
		titles.clear();
		sections.clear();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter section : sections) {
			count += section.getCount() + 1;
		}
		return count;
	}

	/**
	 * Finds the section of a list position: returns its index and leaves in offset[0] the row
	 * within the section, -1 for the header.
	 */
	private int locate(int position, int[] offset) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			if (position < size) {
				offset[0] = position - 1;
				return i;
			}
			position -= size;
		}
		throw new IndexOutOfBoundsException("No row at this position");
	}

	@Override
	public Object getItem(int position) {
		int[] row = new int[1];
		int section = locate(position, row);
		return row[0] < 0 ? headerAdapter.getItem(section) : sections.get(section).getItem(row[0]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Headers and rows are kept apart when views are recycled; the section adapters check the
	 * views they are handed back.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int[] row = new int[1];
		locate(position, row);
		return row[0] < 0 ? TYPE_SECTION_HEADER : TYPE_SECTION_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] row = new int[1];
		int section = locate(position, row);
		return row[0] >= 0 && sections.get(section).isEnabled(row[0]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] row = new int[1];
		int section = locate(position, row);
		return row[0] < 0 ? headerAdapter.getView(section, convertView, parent)
				: sections.get(section).getView(row[0], convertView, parent);
	}
}
