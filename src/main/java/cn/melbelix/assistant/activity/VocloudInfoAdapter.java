/*
 * Shows PersonInfo entries as list rows, each with a number and an optional name. The list comes
 * from setInfoList and is held by reference; getCount, getItem and getView read it directly, so it
 * must be set before the adapter is attached, and later changes need notifyDataSetChanged to
 * appear.
 */
package cn.melbelix.assistant.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melbelix.assistant.R;

import java.util.List;

public class VocloudInfoAdapter extends BaseAdapter {

	private Context mContext;
	private List<PersonInfo> infoList;

	public VocloudInfoAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return infoList.size();
	}

	@Override
	public Object getItem(int position) {
		return infoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<PersonInfo> getInfoList() {
		return infoList;
	}

	public void setInfoList(List<PersonInfo> infoList) {
		this.infoList = infoList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and their two text views cached in a ViewHolder tag; recycled
		// rows reuse that holder instead of looking the views up again.
		if (convertView == null) {
			convertView = LinearLayout.inflate(mContext, R.layout.content_item, null);
			holder = new ViewHolder();
			holder.numberView = (TextView) convertView.findViewById(R.id.item_name);
			holder.nameView = (TextView) convertView.findViewById(R.id.item_name_temp);
			holder.numberView.setGravity(Gravity.LEFT);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PersonInfo currentInfo = infoList.get(position);
		holder.numberView.setText(currentInfo.getNumber());
		// The name view is hidden when the name is empty or null, so a recycled row never keeps an
		// earlier entry's name.
		if (!TextUtils.isEmpty(currentInfo.getName())) {
			holder.nameView.setText(currentInfo.getName());
			holder.nameView.setVisibility(View.VISIBLE);
		}else{
			holder.nameView.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView numberView;
		TextView nameView;
	}

}
