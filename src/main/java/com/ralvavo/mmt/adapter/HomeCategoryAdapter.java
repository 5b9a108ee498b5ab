/*
 * Lists category names for HomeActivity, and tapping a name hands its MCodexsInfo to the
 * activity's breed screen. A divider is shown after each item except every third one and the last
 * one.
 */
package com.ralvavo.mmt.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.home.HomeActivity;
import com.ralvavo.mmt.pojo.MCodexsInfo;

import java.util.List;

public class HomeCategoryAdapter extends BaseAdapter{
	private HomeActivity aty;
	
	private List<MCodexsInfo> categoryList;
	
	public HomeCategoryAdapter(HomeActivity aty,List<MCodexsInfo> categoryList) {
		this.aty = aty;
		this.categoryList = categoryList;
		// Counts from 1, so items 3, 6, 9 and so on get isLine set; this writes into the caller's
		// objects and is done only here, once.
		int count = 0;
		for(MCodexsInfo m:this.categoryList){
			count++;
			if(count%3 == 0){
				m.isLine = true;
			}
		}
	}
	@Override
	public int getCount() {
		return categoryList.size();
	}
	@Override
	public Object getItem(int position) {
		return categoryList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = aty.getLayoutInflater().inflate(
					R.layout.home_category_item, null, false);
			holder.tv_category = (TextView) convertView
					.findViewById(R.id.tv_category);
			holder.iv_category_line = (ImageView) convertView
					.findViewById(R.id.iv_category_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final MCodexsInfo entity = categoryList.get(pos);
		 holder.tv_category.setText(entity.MName + "");
		 
		 // The listener is set again on every bind so that a recycled row opens the item it now
		 // shows, not the one it showed before.
		 holder.tv_category.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				aty.forwardCategoryBreedActivity(entity);
				
			}
		});
		// With seven items, positions 2 and 5 (marked) and 6 (last) hide the divider, and all
		// others show it.
		if (pos == categoryList.size() - 1 || entity.isLine) {
			holder.iv_category_line.setVisibility(View.GONE);
		} else {
			holder.iv_category_line.setVisibility(View.VISIBLE);
		}
		
		

		return convertView;
	}
	
	class ViewHolder {
		TextView tv_category;
		ImageView iv_category_line;
	}
}
