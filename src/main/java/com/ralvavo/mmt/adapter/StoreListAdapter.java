/*
 * Binds the product entries of a store search result to rows that show an image, title, price,
 * unit and transaction count. It uses the same inflate-once ViewHolder pattern as the other
 * adapters. The list is held by reference and read by position for count, item and binding.
 */
package com.ralvavo.mmt.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.StoreSearchResult;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.Utils;

public class StoreListAdapter extends BaseAdapter{
	private Activity ctx;
	private List<StoreSearchResult.ShopPros> stores;
	public StoreListAdapter(Activity ctx,List<StoreSearchResult.ShopPros> stores){
		this.stores=stores;
		this.ctx=ctx;
	}
	@Override
	public int getCount() {
		return stores.size();
	}

	@Override
	public Object getItem(int position) {
		return stores.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable across list changes.
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=ctx.getLayoutInflater().inflate(R.layout.my_store_list_item, null,false);
			holder.iv_pic=(ImageView)convertView.findViewById(R.id.iv_pic);
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_price=(TextView)convertView.findViewById(R.id.tv_price);
			holder.tv_unit=(TextView)convertView.findViewById(R.id.tv_unit);
			holder.tv_transaction_amount=(TextView)convertView.findViewById(R.id.tv_transaction_amount);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		StoreSearchResult.ShopPros entity=stores.get(pos);
		// Each bind builds a FinalBitmap from the activity and loads ImgUrl into the cached image
		// view.
		FinalBitmap.create(ctx).display(holder.iv_pic, entity.ImgUrl);
		holder.tv_name.setText(""+entity.ProductTitle);
		// The price is the R.string.dollar text followed by UnitPrice formatted with
		// Utils.getNumberFormat().
		holder.tv_price.setText(ctx.getString(R.string.dollar)+Utils.getNumberFormat().format(entity.UnitPrice));
		holder.tv_unit.setText(""+entity.UnitName);
		// For example, a TransactionAmount of 5 gives "已成交5笔" before specialFontStyle is applied;
		// if that call throws, this plain text remains.
		holder.tv_transaction_amount.setText("已成交"+entity.TransactionAmount+"笔");
		try {
			holder.tv_transaction_amount.setText(Utils.specialFontStyle(holder.tv_transaction_amount.getText().toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	class ViewHolder{
		ImageView iv_pic;
		TextView tv_name;
		TextView tv_price;
		TextView tv_unit;
		TextView tv_transaction_amount;
	}
}
