/*
 * Lists chat contacts, one row per ImContractsEntity, showing a name, an unread-count badge, the
 * last message time and the last message text. getView reuses rows through a ViewHolder tag and
 * fills each field straight from the entity.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.ImContractsEntity;

import java.util.List;

import net.tsz.afinal.utils.Utils;

public class ImContractsAdapter extends BaseAdapter {

	private List<ImContractsEntity> contracts;
	private LayoutInflater inflater;

	public ImContractsAdapter(Activity activity, List<ImContractsEntity> list) {
		inflater = activity.getLayoutInflater();
		contracts = list;
	}

	@Override
	public int getCount() {
		return contracts == null ? 0 : contracts.size();
	}

	@Override
	public Object getItem(int position) {
		return contracts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.im_contracts_item2, null, false);
			viewHolder.txtContractName = (TextView) convertView.findViewById(R.id.txtContractName);
			viewHolder.txtContractCount = (TextView) convertView.findViewById(R.id.txtContractCount);
			viewHolder.txtContractTime = (TextView) convertView.findViewById(R.id.txtContractTime);
			viewHolder.txtLastContract = (TextView) convertView.findViewById(R.id.txtLastContract);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ImContractsEntity itemContracts = (ImContractsEntity) getItem(pos);
		// The shop name wins; DispalayName is shown only when ShopName is null or empty.
		viewHolder.txtContractName.setText((TextUtils.isEmpty(itemContracts.ShopName))?itemContracts.DispalayName:itemContracts.ShopName);
		int count = itemContracts.NotReadMessageCount;
		// The badge is hidden for zero or negative counts and capped in its text: 5 shows "5", 99
		// shows "99", and 100 or more shows "99+".
		if(count<=0){
			viewHolder.txtContractCount.setVisibility(View.GONE); 
		}else{
			viewHolder.txtContractCount.setVisibility(View.VISIBLE); 
		}
		if(count>=100){
			viewHolder.txtContractCount.setText("99+");
		}else{
			viewHolder.txtContractCount.setText(String.valueOf(count));
		}
		// A time that Utils.parseTime cannot handle is only logged, leaving whatever text the
		// reused row already had.
		try {
			viewHolder.txtContractTime.setText(Utils.parseTime(itemContracts.LastMessageTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
		viewHolder.txtLastContract.setText(itemContracts.LastMessageContent);
		return convertView;
	}

	class ViewHolder {
		TextView txtContractName;
		TextView txtContractCount;
		TextView txtContractTime;
		TextView txtLastContract;
	}

}
