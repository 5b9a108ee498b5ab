/*
 * Adapts the given Unit list to unit_item rows that show each unit's Value. selectedUnitValue is
 * fixed at construction, and the class has no setter, so a new selection needs a new adapter.
 */
package com.ralvavo.mmt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.Unit;

import java.util.List;

/**
 * Units of measurement for UnitActivity; the unit whose Value equals selectedUnitValue is shown
 * checked. getItem returns the Unit.
 */
public class UnitAdapter extends BaseAdapter {
	private List<Unit> units;
	private Context ctx;
	private String selectedUnitValue;

	public UnitAdapter(Context ctx, List<Unit> units, String selectedUnitValue) {
		this.units = units;
		this.ctx = ctx;
		this.selectedUnitValue = selectedUnitValue;
	}

	@Override
	public int getCount() {
		return units.size();
	}

	@Override
	public Object getItem(int position) {
		return units.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.unit_item, parent, false);
		}
		TextView tv_unit_measurement = (TextView) convertView.findViewById(R.id.tv_unit_measurement);
		Unit entity = units.get(position);
		// entity.Value must not be null, since equals is called on it below; a null
		// selectedUnitValue leaves every row unchecked.
		tv_unit_measurement.setText(entity.Value);
		// Both branches set the look, since a recycled row may come from the other one.
		if (entity.Value.equals(selectedUnitValue)) {
			// The checked mark is the radbtn_checked drawable at the text's right end, and the
			// text is given the highlight color.
			tv_unit_measurement.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radbtn_checked, 0);
			tv_unit_measurement.setTextColor(Color.rgb(254, 112, 10));
		} else {
			// Zeros clear all four compound drawables.
			tv_unit_measurement.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tv_unit_measurement.setTextColor(Color.BLACK);
		}
		return convertView;
	}
}
