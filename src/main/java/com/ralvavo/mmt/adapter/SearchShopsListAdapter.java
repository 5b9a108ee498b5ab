/*
 * Binds store search results to rows showing the store name and address, and sends a row tap to
 * SearchMainActivity.shopIemClick with that row's store. Rows are reused through a ViewHolder in
 * the tag. A touch listener on the row layout gives a pressed look on touch-down (white text and
 * arrow, header-coloured background) and restores the normal colours on release or cancel. It
 * returns false, so the click listener still fires.
 */
package com.ralvavo.mmt.adapter;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.SearchStoreResult;
import com.ralvavo.mmt.search.SearchMainActivity;

import java.util.List;

public class SearchShopsListAdapter extends BaseAdapter {

	private List<SearchStoreResult.SearchStore> lstShops;
	/**
	 * The activity is used to inflate rows, to read colour resources, and to receive the tapped
	 * store.
	 */
	private SearchMainActivity aty;
	
	public SearchShopsListAdapter(SearchMainActivity aty,List<SearchStoreResult.SearchStore> source){
		this.aty = aty;
		this.lstShops = source;
	}
	
	@Override
	public int getCount() {
		// The list must not be null, because size is called on it directly.
		return lstShops.size();
	}

	@Override
	public Object getItem(int position) {
		return this.lstShops.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = aty.getLayoutInflater().inflate(R.layout.search_shops_item, null,false);
			holder.layout8 = (RelativeLayout)convertView.findViewById(R.id.layout8);
			holder.txtShopName = (TextView)convertView.findViewById(R.id.search_txtshopname);
			holder.txtShopAddress = (TextView)convertView.findViewById(R.id.search_shopaddress);
			holder.iv_arrow_right = (ImageView) convertView.findViewById(R.id.iv_arrow_right);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Both listeners are set again on every bind, because one recycled row and holder serve
		// many positions. Each pair of closures captures the store for the current position.
		final SearchStoreResult.SearchStore shopItem = lstShops.get(position);
		holder.txtShopName.setText(shopItem.ShopName);
		holder.txtShopAddress.setText(shopItem.Address);
		
		// This final copy lets the anonymous touch listener reach the holder's views.
		final ViewHolder itemHolder = holder;
		holder.layout8.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On touch-down the row switches to the pressed look.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					itemHolder.iv_arrow_right.setBackgroundResource(R.drawable.white_arrow);
					v.setBackgroundColor(aty.getResources().getColor(R.color.order_head_bg));
					itemHolder.txtShopName.setTextColor(Color.WHITE);
					itemHolder.txtShopAddress.setTextColor(Color.WHITE);
					
				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					// Release and cancel both restore the normal look, so a gesture that is
					// cancelled does not leave the row highlighted.
					itemHolder.iv_arrow_right.setBackgroundResource(R.drawable.gray_arrow);
					v.setBackgroundColor(aty.getResources().getColor(R.color.white));
					itemHolder.txtShopName.setTextColor(aty.getResources().getColor(R.color.black));
					itemHolder.txtShopAddress.setTextColor(aty.getResources().getColor(R.color.black_50));
				}
				// Returning false leaves the event unconsumed, so the view's normal handling,
				// including the click listener set below, still runs.
				return false;
			}
		});
		
		holder.layout8.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the store captured at the last bind of this row.
				aty.shopIemClick(shopItem);
			}
		});

		return convertView;
	}
	
	class ViewHolder{
	private RelativeLayout layout8;
	private TextView txtShopName;
	private TextView txtShopAddress;
	private ImageView iv_arrow_right;
	}
}
