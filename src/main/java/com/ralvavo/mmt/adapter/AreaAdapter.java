/*
 * Adapts the given list of Area objects, kept by reference and not copied, to rows of
 * area_list_item that show each PCAName; the item id is the position. A recycled row only has its
 * text reset.
 */
package com.ralvavo.mmt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.Area;

import java.util.List;

/**
 * Province, city or district names for AddressPCAActivity; getItem returns the Area.
 */
public class AreaAdapter extends BaseAdapter {
	private List<Area> areas;
	private Context ctx;

	public AreaAdapter(Context ctx, List<Area> areas) {
		this.areas = areas;
		this.ctx = ctx;
	}

	@Override
	public int getCount() {
		return areas.size();
	}

	@Override
	public Object getItem(int position) {
		return areas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but without attaching gives the row the list's layout
			// params.
			convertView = LayoutInflater.from(ctx).inflate(R.layout.area_list_item, parent, false);
		}
		TextView tv_area = (TextView) convertView.findViewById(R.id.tv_area);
		tv_area.setText(areas.get(position).PCAName);
		return convertView;
	}
}
