package cn.melbelix.assistant.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melbelix.assistant.R;

import java.util.List;

/**
 * Adapts a list of strings to a list view, showing each string left-aligned in an inflated
 * content_item row, with positions as item ids.
 */
public class ListAdapter extends BaseAdapter {

	/**
	 * The caller's list is stored, not copied, so later changes to it show up once the view
	 * refreshes.
	 */
	private List<String> ipxListString;
	private Context mContext;
				
	public ListAdapter(List<String> ipxListString, Context mContext) {
		this.ipxListString = ipxListString;
		this.mContext = mContext;
	}
		
	@Override
	public int getCount() {
		return ipxListString.size();
	}
	
	@Override
	public Object getItem(int position) {
		return ipxListString.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift when items are inserted or removed.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A recycled row is reused as is and only a null one is inflated, so text and gravity are
		// set again on every call.
		if (convertView == null) {
			convertView = LinearLayout.inflate(mContext, R.layout.content_item, null);
			}
        TextView name = (TextView) convertView.findViewById(R.id.item_name);
        name.setText(ipxListString.get(position));
        name.setGravity(Gravity.LEFT);
        return convertView;
	}

}
