/*
 * Lists ShopMCode varieties for MyStoreActivity, one row per entry with a name and a radio button.
 * A click on the row or on the radio button passes the position and name to aty.setVarietyText, so
 * the activity decides what gets selected. Each row's checked state and text colour come from the
 * entry's isSelected flag. A touch listener gives selected rows a pressed text colour.
 */
package com.ralvavo.mmt.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.ShopMCode;
import com.ralvavo.mmt.store.MyStoreActivity;

import java.util.List;

public class StoreVarietyAdapter extends BaseAdapter {
	private MyStoreActivity aty;
	private List<ShopMCode> varietes;

	public StoreVarietyAdapter(List<ShopMCode> varietes, MyStoreActivity aty) {
		this.varietes = varietes;
		this.aty = aty;
	}

	@Override
	public int getCount() {
		return varietes.size();
	}

	@Override
	public Object getItem(int position) {
		return varietes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = aty.getLayoutInflater().inflate(
					R.layout.store_variety_list_item, null, false);
			holder.tv_variety_name = (TextView) convertView
					.findViewById(R.id.tv_variety_name);
			holder.chk_variety = (RadioButton) convertView
					.findViewById(R.id.chk_variety);
			holder.store_item_layout = (RelativeLayout) convertView.findViewById(R.id.store_item_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ShopMCode entity = varietes.get(pos);
		holder.tv_variety_name.setText("" + entity.MName);
		//点击整列
		holder.store_item_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aty.setVarietyText(pos, entity.MName + "");
			}
		});
		//触列动作效果
		final ViewHolder holder1=holder;
		holder.store_item_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only selected entries react: the text turns white on press and orange
				// rgb(254,112,10) on release or cancel.
				if(entity.isSelected){
					if(event.getAction() == MotionEvent.ACTION_DOWN){  
						holder1.tv_variety_name.setTextColor(Color.WHITE);
			        }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			        	holder1.tv_variety_name.setTextColor(Color.rgb(254, 112, 10));
			        }
				}
				// Returning false leaves the touch unconsumed, so the row's click listener still
				// fires.
				return false;
			}
		});
		//点击单选钮
		holder.chk_variety.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aty.setVarietyText(pos, entity.MName + "");
			}
		});
		
		// The row is first reset to unchecked with white_50 text, so a recycled row does not keep
		// its earlier selection; the selected case then sets the checked state and rgb(243,132,0).
		holder.chk_variety.setChecked(false);
		holder.tv_variety_name.setTextColor(aty.getResources().getColor(R.color.white_50));
		if (entity.isSelected) {
			holder.chk_variety.setChecked(true);
			holder.tv_variety_name.setTextColor(Color.rgb(243, 132, 0));
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv_variety_name;
		RadioButton chk_variety;
		RelativeLayout store_item_layout;
	}
}
