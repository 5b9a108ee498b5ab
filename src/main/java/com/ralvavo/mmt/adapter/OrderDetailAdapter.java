/*
 * Adapts the given OrderDetailItem list to rows of order_detail_list_item, with the position as
 * the item id. A new row is inflated once and its four views are cached in a ViewHolder tag, so a
 * recycled row skips the lookups and only gets new content.
 */
package com.ralvavo.mmt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.OrderDetailItem;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.Utils;

/**
 * The products of an order on the order detail screens: picture, name, unit price and quantity.
 * getItem returns the OrderDetailItem.
 */
public class OrderDetailAdapter extends BaseAdapter {
	private List<OrderDetailItem> items;
	private Context ctx;

	public OrderDetailAdapter(Context ctx, List<OrderDetailItem> items) {
		this.items = items;
		this.ctx = ctx;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.order_detail_list_item, parent, false);
			holder = new ViewHolder();
			holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tv_quantity = (TextView) convertView.findViewById(R.id.tv_quantity);
			convertView.setTag(holder);
		} else {
			// The tag is a ViewHolder here only because every row is created by this method.
			holder = (ViewHolder) convertView.getTag();
		}
		OrderDetailItem entity = items.get(position);
		FinalBitmap.create(ctx).display(holder.iv_pic, entity.ImageUrl);
		holder.tv_name.setText(entity.ProductName);
		// The price line is the dollar string, UnitPrice formatted by Utils.getNumberFormat, a
		// slash and the unit name.
		holder.tv_price.setText(ctx.getString(R.string.dollar) + Utils.getNumberFormat().format(entity.UnitPrice)
				+ "/" + entity.UnitName);
		// Quantity 3 with unit 箱 shows as ×3箱.
		holder.tv_quantity.setText("×" + entity.Quantity + entity.UnitName);
		return convertView;
	}

	class ViewHolder {
		ImageView iv_pic;
		TextView tv_name;
		TextView tv_price;
		TextView tv_quantity;
	}
}
