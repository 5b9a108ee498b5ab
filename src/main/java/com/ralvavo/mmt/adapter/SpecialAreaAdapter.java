/*
 * Binds special-area products to rows of the my_store_list_item layout: a picture loaded through
 * FinalBitmap, title, price with the dollar resource prefix, unit name and completed-deal count.
 * Rows are reused through a ViewHolder kept in the row's tag.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.SpecialProduct;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class SpecialAreaAdapter extends BaseAdapter{
	private List<SpecialProduct> specialProducts;
	private Activity ctx;
	public SpecialAreaAdapter(Activity ctx,List<SpecialProduct> specialProducts) {
		this.specialProducts = specialProducts;
		this.ctx = ctx;
	}

	@Override
	public int getCount() {
		// The list must not be null, because size is called on it directly.
		return specialProducts.size();
	}

	@Override
	public Object getItem(int position) {
		return specialProducts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only when a row is first inflated; recycled rows take the
		// cached holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ctx.getLayoutInflater().inflate(
					R.layout.my_store_list_item, null, false);
			holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
			holder.tv_transaction_amount = (TextView) convertView
					.findViewById(R.id.tv_transaction_amount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SpecialProduct entity = specialProducts.get(pos);
		FinalBitmap.create(ctx).display(holder.iv_pic, entity.ImgUrl);
		holder.tv_name.setText(""+entity.ProductTitle);
		// The price is appended as its raw string form, without going through a number format.
		holder.tv_price.setText(ctx.getString(R.string.dollar) + entity.UnitPrice);
		holder.tv_unit.setText(""+entity.UnitName);
		// The deal count sits between the two fixed text fragments, so a count of 5 gives "已成交5笔".
		holder.tv_transaction_amount.setText("已成交"+entity.TransactionAmount+"笔");
		return convertView;
	}

	class ViewHolder {
		private ImageView iv_pic;
		private TextView tv_name, tv_price, tv_unit, tv_transaction_amount;
	}
}
