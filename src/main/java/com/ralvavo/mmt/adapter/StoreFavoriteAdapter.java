/*
 * Binds a list of favourite shops to list rows and reuses each inflated row through a ViewHolder
 * stored in the view's tag. A delete-mode flag decides whether every row shows a checkbox, and the
 * checkbox image follows the shop's own isChecked flag. setDeleteMode changes the flag and
 * refreshes the list. Each row shows the shop's name, location and product count, and up to three
 * badges taken from AuthenticationInfo. It also shows up to three product images, which
 * FinalBitmap loads from MainPushProductList.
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
import com.ralvavo.mmt.pojo.ShopFavInfo;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.Utils;

public class StoreFavoriteAdapter extends BaseAdapter{
	private Activity ctx;
	/**
	 * The caller's list is kept by reference, not copied, so later changes to it show up only
	 * after the list is refreshed.
	 */
	private List<ShopFavInfo> shopFavInfos;
	/**
	 * Starts false, so checkboxes stay hidden until setDeleteMode(true) is called.
	 */
	private boolean isDeleteMode=false;
	public StoreFavoriteAdapter(Activity ctx,List<ShopFavInfo> shopFavInfos){
		this.ctx=ctx;
		this.shopFavInfos=shopFavInfos;
	}
	
	
	
	public boolean isDeleteMode() {
		return isDeleteMode;
	}



	public void setDeleteMode(boolean isDeleteMode) {
		this.isDeleteMode = isDeleteMode;
		// Rebinds the visible rows, so checkboxes appear or disappear at once instead of on the
		// next scroll.
		this.notifyDataSetChanged();
	}



	@Override
	public int getCount() {
		return shopFavInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return shopFavInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay with a shop when the list changes.
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated and its subviews are looked up once and cached in the tag; a
		// recycled row takes its holder back from the tag.
		if(convertView==null){
			holder=new ViewHolder();
			convertView=ctx.getLayoutInflater().inflate(R.layout.store_favorite_item, null, false);
			
			holder.tv_store_name=(TextView)convertView.findViewById(R.id.tv_store_name);
			holder.iv_shop_integrity=(ImageView)convertView.findViewById(R.id.iv_shop_integrity);
			holder.iv_dpartnar=(ImageView)convertView.findViewById(R.id.iv_dpartnar);
			holder.iv_delivery=(ImageView)convertView.findViewById(R.id.iv_delivery);
			holder.tv_sellpro_count=(TextView)convertView.findViewById(R.id.tv_sellpro_count);
			holder.tv_address=(TextView)convertView.findViewById(R.id.tv_address);
			holder.check=(ImageView)convertView.findViewById(R.id.check);
			holder.iv_pic1=(ImageView)convertView.findViewById(R.id.iv_pic1);
			holder.iv_pic2=(ImageView)convertView.findViewById(R.id.iv_pic2);
			holder.iv_pic3=(ImageView)convertView.findViewById(R.id.iv_pic3);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		final ShopFavInfo entity=shopFavInfos.get(pos);
		// Both branches set the visibility and the image, because a recycled row still carries the
		// checkbox state of whatever shop it showed before.
		if(isDeleteMode){
			holder.check.setVisibility(View.VISIBLE);
			if(entity.isChecked){
				holder.check.setImageResource(R.drawable.mmt_small_checkbox_check);
			}else{
				holder.check.setImageResource(R.drawable.mmt_small_checkbox_uncheck);
			}
		}else{
			holder.check.setVisibility(View.GONE);
			holder.check.setImageResource(R.drawable.mmt_small_checkbox_uncheck);
		}
		
		
		// The empty-string prefix turns a null name into the text "null" instead of throwing.
		holder.tv_store_name.setText(""+entity.ShopName);
		holder.tv_address.setText(entity.ShopBelongLocation);
		// For example, a SellProCount of 12 gives "12种上架商品", which is then passed through
		// specialFontStyle; if that throws, the plain text set here stays.
		holder.tv_sellpro_count.setText(entity.SellProCount+"种上架商品");
		try {
			holder.tv_sellpro_count.setText(Utils.specialFontStyle(holder.tv_sellpro_count.getText().toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null AuthenticationInfo hides all three badges.
		if(entity.AuthenticationInfo!=null&&entity.AuthenticationInfo.IsIntegrity){
			holder.iv_shop_integrity.setVisibility(View.VISIBLE);
		}else{
			holder.iv_shop_integrity.setVisibility(View.GONE);
		}
		if(entity.AuthenticationInfo!=null&&entity.AuthenticationInfo.IsThirdpartnar){
			holder.iv_dpartnar.setVisibility(View.VISIBLE);
		}else{
			holder.iv_dpartnar.setVisibility(View.GONE);
		}
		if(entity.AuthenticationInfo!=null&&entity.AuthenticationInfo.IsThrirdpartDelivery){
			holder.iv_delivery.setVisibility(View.VISIBLE);
		}else{
			holder.iv_delivery.setVisibility(View.GONE);
		}
		// With three images, pic1 to pic3 are shown. With two, pic3 is hidden. With one, pic2 and
		// pic3 are hidden. INVISIBLE keeps their space, so rows keep the same layout.
		if(entity.MainPushProductList!=null&&entity.MainPushProductList.size()>0){
			if(entity.MainPushProductList.size()==3){
				holder.iv_pic2.setVisibility(View.VISIBLE);
				holder.iv_pic3.setVisibility(View.VISIBLE);
				FinalBitmap.create(ctx).display(holder.iv_pic3,entity.MainPushProductList.get(2).ProductImageUrl);
				FinalBitmap.create(ctx).display(holder.iv_pic2,entity.MainPushProductList.get(1).ProductImageUrl);
			}else if(entity.MainPushProductList.size()==2){
				holder.iv_pic2.setVisibility(View.VISIBLE);
				holder.iv_pic3.setVisibility(View.INVISIBLE);
				FinalBitmap.create(ctx).display(holder.iv_pic2,entity.MainPushProductList.get(1).ProductImageUrl);
			}else if(entity.MainPushProductList.size()==1){
				holder.iv_pic2.setVisibility(View.INVISIBLE);
				holder.iv_pic3.setVisibility(View.INVISIBLE);
			}
			holder.iv_pic1.setVisibility(View.VISIBLE);
			// The first image is loaded for every non-empty list, after the branch above has set
			// up pic2 and pic3.
			FinalBitmap.create(ctx).display(holder.iv_pic1,entity.MainPushProductList.get(0).ProductImageUrl);
		}else{
			// A null or empty list hides all three pictures but keeps their space.
			holder.iv_pic1.setVisibility(View.INVISIBLE);
			holder.iv_pic2.setVisibility(View.INVISIBLE);
			holder.iv_pic3.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	class ViewHolder{
		TextView tv_store_name;
		ImageView iv_shop_integrity;
		ImageView iv_dpartnar;
		ImageView iv_delivery;			
		TextView tv_sellpro_count;
		TextView tv_address;
		ImageView iv_pic1;	
		ImageView iv_pic2;	
		ImageView iv_pic3;	
		ImageView check;
	}
}
