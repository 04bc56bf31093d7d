/*
 * Feeds a list of ListItem to the two-line platform list row. getView fills text1 with the title
 * and text2 with the subtitle, hiding text2 when the subtitle is empty. getPosition finds an item
 * by id so a caller can select it. The caller's list is kept by reference, so changes to it show
 * after notifyDataSetChanged.
 */
package net.ralrevo.datalinker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each ListItem's title, and its second line where that is not empty.
 */
public class ListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ListItem> items;

	public ListAdapter(Context context, ArrayList<ListItem> items) {
		this.context = context;
		this.items = items;
	}

	// index of the item with this id, or -1
	public int getPosition(String id) {
		for (int i = 0; i < items.size(); i++) {
			// A null id on an item throws here; a null argument matches nothing and gives -1.
			if (items.get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items before it are added
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		ListItem item = items.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
		TextView subtitle = view.findViewById(android.R.id.text2);
		subtitle.setText(item.subtitle);
		// Visibility is set both ways because a recycled row may come from an item whose line was
		// hidden; a null subtitle throws here.
		subtitle.setVisibility(item.subtitle.equals("") ? View.GONE : View.VISIBLE);
		return view;
	}
}
