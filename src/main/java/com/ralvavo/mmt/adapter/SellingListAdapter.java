/*
 * Lists the seller's products in CommodityShowListActivity: picture, title, price range, unit and
 * deal count. Single-SKU products show that SKU's stock and expiry inline. Multi-SKU products get
 * one expandable sub-row per SKU. Rows are reused through SellingViewHolder tags, unless a
 * holder's needInflate flag forces a fresh inflation. Expansion state lives in each
 * SkuInfo.isShow. showSku clears it on every product, toggles the tapped SKU, then calls
 * notifyDataSetChanged so getView and addColumns rebuild the sub-rows from that state.
 */
package com.ralvavo.mmt.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.vh.SellingViewHolder;
import com.ralvavo.mmt.commodity.CommodityShowListActivity;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.pojo.ProductInfoDTO;
import com.ralvavo.mmt.pojo.SkuInfo;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.Utils;

public class SellingListAdapter extends BaseAdapter {
	/**
	 * The caller's list, shared by reference; showSku walks every product's SkuLst in it.
	 */
	private List<ProductInfoDTO> sellingDataList;
	private CommodityShowListActivity aty;
	
	public SellingListAdapter(CommodityShowListActivity aty, List<ProductInfoDTO> sellingDataList) {
		this.sellingDataList = sellingDataList;
		this.aty = aty;
	}

	@Override
	public int getCount() {
		return sellingDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return sellingDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = aty.getLayoutInflater().inflate(
					R.layout.commondity_selling_list_item, null, false);
			setSellingViewHolder(view);
		} else {
			SellingViewHolder holder = (SellingViewHolder) convertView.getTag();
			// When a recycled row's holder has needInflate set, the row is not reused. A new view
			// is inflated, and it gets a new holder with the flag false.
			if (holder.needInflate) {
				view = aty.getLayoutInflater().inflate(
						R.layout.commondity_selling_list_item, null, false);
				setSellingViewHolder(view);
			} else
				view = convertView;
		}
		// The holder is read back from the tag in every branch, which works because
		// setSellingViewHolder always stores it there.
		final SellingViewHolder holder = (SellingViewHolder) view.getTag();
		// Each product's SkuLst must be non-null, since size is called on it below without a
		// check.
		final ProductInfoDTO entity = sellingDataList.get(pos);
		
		FinalBitmap.create(aty).display(holder.iv_pic, entity.ProImgUrl);
		holder.tv_name.setText(""+entity.ProductTitle);
		holder.tv_price.setText(aty.getString(R.string.dollar) + entity.PriceRange);
		holder.tv_unit.setText(""+entity.PriceRangeUnit);
		// addColumns runs before the branch below. It clears sub-rows left on a recycled row and
		// adds new ones only when there are two or more SKUs.
		addColumns(pos, entity.SkuLst,holder);
		// With exactly one SKU, its stock, unit and expiry fill the inline block and the sub-row
		// container layout8 is hidden. Zero or several SKUs take the else branch.
		if (entity.SkuLst.size() == 1) {
			holder.layout6.setVisibility(View.VISIBLE);
			holder.tv_transaction_amount.setText("已成交"+entity.TransactionAmount+"笔");
			// The stock label is the count formatted by Utils.formatUnitCount, followed directly
			// by the SKU's unit name.
			holder.tv_unitsin_stock_amount.setText("库存: "+ Utils.formatUnitCount(entity.SkuLst.get(0).UnitsInStock) + entity.SkuLst.get(0).UnitName);
			holder.tv_time.setText("过期: " + entity.SkuLst.get(0).ExpTime);
			holder.layout8.setVisibility(View.GONE);
			holder.layout4.setVisibility(View.VISIBLE);
		} else {
			// For multi-SKU products, the inline stock and expiry texts are blanked so a recycled
			// row does not show another product's values.
			holder.layout6.setVisibility(View.GONE);
			holder.tv_transaction_amount.setText("已成交"+entity.TransactionAmount+"笔");
			holder.tv_unitsin_stock_amount.setText("");
			holder.tv_time.setText("");
			holder.layout8.setVisibility(View.VISIBLE);
			holder.layout4.setVisibility(View.GONE);
		}
		
		try {
			// The deal-count text is replaced by the styled result; if styling throws, the plain
			// text set above stays.
			holder.tv_transaction_amount.setText(Utils.specialFontStyle(holder.tv_transaction_amount.getText().toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		final View itemView = view;
		// The row-level sold-out and edit buttons always act on SkuLst.get(0). These buttons are
		// wired on every bind, whatever the SKU count.
		holder.layout_sold_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aty.deleteSellingProductState(3, itemView,pos,entity.SkuLst.get(0).SkuID_g);
			}
		});
		
		holder.layout_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aty.updateProductStateConfirm(entity.SkuLst.get(0).SkuID_g,entity.SkuLst.get(0).SkuID,EnumInterface.IsUpdateState.EDIT.getData(),EnumInterface.PutwayOrSave.SAVE.getData());
			}
		});
		
		holder.layout3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the product display needs at least one SKU; the first SKU's SkuID_g is
				// passed under the key "productGUID".
				if (entity.SkuLst != null && entity.SkuLst.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putString("productGUID", entity.SkuLst.get(0).SkuID_g);
					aty.openActivity(ProductDisplayActivity.class, bundle);
				}
			}
		});
		return view;
	}

	/**
	 * Looks up each child view once, stores them in a new holder with needInflate false, and sets
	 * that holder as the view's tag. getView relies on this tag.
	 */
	private void setSellingViewHolder(View view) {
		SellingViewHolder holder = new SellingViewHolder();
		holder.iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
		holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
		holder.tv_price = (TextView) view.findViewById(R.id.tv_price);
		holder.tv_unit = (TextView) view.findViewById(R.id.tv_unit);
		holder.tv_transaction_amount = (TextView) view
				.findViewById(R.id.tv_transaction_amount);
		holder.tv_unitsin_stock_amount = (TextView) view
				.findViewById(R.id.tv_unitsin_stock_amount);
		holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
		holder.layout4 = (LinearLayout) view.findViewById(R.id.layout4);
		holder.layout3 = (RelativeLayout) view.findViewById(R.id.layout3);
		holder.layout6 = (LinearLayout) view.findViewById(R.id.layout6);
		holder.layout_sold_out = (LinearLayout) view.findViewById(R.id.layout_sold_out);
		holder.layout_edit = (LinearLayout) view.findViewById(R.id.layout_edit);
		holder.layout8 = (LinearLayout) view.findViewById(R.id.layout8);
		holder.add_column_sku = (LinearLayout) view.findViewById(R.id.add_column_sku);
		holder.needInflate = false;
		view.setTag(holder);
	}
	
	/**
	 * 动态添加商品的SKU的展示布局和方法
	 */
	private void addColumns(final int pos, final List<SkuInfo> skuLsts,final SellingViewHolder holder) {
		// Removing all views first stops sub-rows from an earlier product piling up on a recycled
		// row.
		LinearLayout ll_add_sku = holder.add_column_sku;
		ll_add_sku.removeAllViews();
		// Returns after clearing when the list is null, empty or has one SKU, since getView shows
		// the single-SKU case inline.
		if (skuLsts == null || skuLsts.size() == 0 || skuLsts.size() == 1)
			return;
		LayoutInflater noteInflater = aty.getLayoutInflater();
		// A new sub-view is inflated for each SKU on every bind; sub-rows are never recycled. So a
		// tier hidden below never needs to be made visible again.
		for (final SkuInfo sku : skuLsts) {
			final View item_my_sku = noteInflater.inflate(
					R.layout.commondity_selling_sku_list_item, null, false);
			final LinearLayout skuView = (LinearLayout) item_my_sku
					.findViewById(R.id.layout_sku_detail_item);
			
			final TextView tv_sku_stock_amount = (TextView) skuView
					.findViewById(R.id.tv_sku_stock_amount);
			final TextView tv_sku_unit = (TextView) skuView
					.findViewById(R.id.tv_sku_unit);
			final TextView tv_range_limit1 = (TextView) skuView
					.findViewById(R.id.tv_range_limit1);
			final TextView tv_range_price1 = (TextView) skuView
					.findViewById(R.id.tv_range_price1);
			final TextView tv_range_limit2 = (TextView) skuView
					.findViewById(R.id.tv_range_limit2);
			final TextView tv_range_price2 = (TextView) skuView
					.findViewById(R.id.tv_range_price2);
			final TextView tv_range_limit3 = (TextView) skuView
					.findViewById(R.id.tv_range_limit3);
			final TextView tv_range_price3 = (TextView) skuView
					.findViewById(R.id.tv_range_price3);
			final LinearLayout layout_sold_out = (LinearLayout) skuView.findViewById(R.id.layout_sold_out);
			final LinearLayout layout_edit = (LinearLayout) skuView.findViewById(R.id.layout_edit);
			final LinearLayout layout_range_limit1 = (LinearLayout) skuView.findViewById(R.id.layout_range_limit1);
			final LinearLayout layout_range_limit2 = (LinearLayout) skuView.findViewById(R.id.layout_range_limit2);
			final LinearLayout layout_range_limit3 = (LinearLayout) skuView.findViewById(R.id.layout_range_limit3);
			
			layout_sold_out.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The SKU-level sold-out call passes this sub-view, both SKU ids, 301 and the
					// row position. That differs from the row-level call.
					aty.deleteSellingProductState(3, item_my_sku,sku.SkuID_g,sku.SkuID,301,pos);
				}
			});
			
			layout_edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					aty.updateProductStateConfirm(sku.SkuID_g,sku.SkuID,EnumInterface.IsUpdateState.EDIT.getData(),EnumInterface.PutwayOrSave.SAVE.getData());
				}
			});
			final TextView tv_exp_time = (TextView) skuView
					.findViewById(R.id.tv_exp_time);
			final TextView tv_sku_name = (TextView) item_my_sku
					.findViewById(R.id.tv_sku_name);
			final RelativeLayout commondity_selling_sku_layout = (RelativeLayout) item_my_sku
					.findViewById(R.id.commondity_selling_sku_layout);
			final ImageView iv_sku_arrow = (ImageView) item_my_sku
					.findViewById(R.id.iv_sku_arrow);
			
			tv_sku_name.setText(""+sku.SkuTitle);
			tv_sku_stock_amount.setText(""+ Utils.formatUnitCount(sku.UnitsInStock));
			tv_sku_unit.setText(""+sku.UnitName);
			// index counts how many of the three price tiers are present. A tier is present when
			// its RangeLimit is nonzero; otherwise its layout is hidden.
			int index = 0;
			
			if (sku.RangeLimit1==0) {
				layout_range_limit1.setVisibility(View.GONE);
			} else {
				tv_range_price1.setText(aty.getString(R.string.dollar)+ Utils.getNumberFormat().format(sku.RangePrice1)+"元/"+sku.UnitName);
				index++;
			}
			if (sku.RangeLimit2==0) {
				layout_range_limit2.setVisibility(View.GONE);
			} else {
				tv_range_price2.setText(aty.getString(R.string.dollar)+ Utils.getNumberFormat().format(sku.RangePrice2)+"元/"+sku.UnitName);
				index++;
			}
			if (sku.RangeLimit3==0) {
				layout_range_limit3.setVisibility(View.GONE);
			} else {
				tv_range_price3.setText(aty.getString(R.string.dollar)+ Utils.getNumberFormat().format(sku.RangePrice3)+"元/"+sku.UnitName);
				index++;
			}
			
			// The labels assume the tiers are filled in order. With limits 10, 50 and 100, index
			// is 3 and the labels are "10 - 49", "50 - 99" and "100" plus "以上", each with the unit
			// appended. When the next limit is exactly one higher, such as 10 and 11, the lower
			// tier shows only "10" plus the unit.
			if (index == 1) {
				tv_range_limit1.setText(sku.RangeLimit1+sku.UnitName+"以上");
			} else if (index == 2) {
				if((sku.RangeLimit2 - sku.RangeLimit1) == 1){
					tv_range_limit1.setText(sku.RangeLimit1+sku.UnitName);
				}else{
					tv_range_limit1.setText(sku.RangeLimit1+" - "+(sku.RangeLimit2 - 1)+sku.UnitName);
				}
				tv_range_limit2.setText(sku.RangeLimit2+sku.UnitName+"以上");
			} else if (index == 3) {
				if((sku.RangeLimit2 - sku.RangeLimit1) == 1){
					tv_range_limit1.setText(sku.RangeLimit1+sku.UnitName);
				}else{
					tv_range_limit1.setText(sku.RangeLimit1+" - "+(sku.RangeLimit2 - 1)+sku.UnitName);
				}
				if((sku.RangeLimit3 - sku.RangeLimit2) == 1){
					tv_range_limit2.setText(sku.RangeLimit2+sku.UnitName);
				}else{
					tv_range_limit2.setText(sku.RangeLimit2+" - "+(sku.RangeLimit3 - 1)+sku.UnitName);
				}
				tv_range_limit3.setText(sku.RangeLimit3+sku.UnitName+"以上");
			}
			tv_exp_time.setText(""+sku.ExpTime);
			ll_add_sku.addView(item_my_sku);
			// isShow picks the expanded or collapsed state: arrow drawable, detail visibility and
			// header background.
			if (sku.isShow) {
				iv_sku_arrow.setBackgroundResource(R.drawable.btn_collapse);
				skuView.setVisibility(View.VISIBLE);
				commondity_selling_sku_layout
						.setBackgroundResource(R.drawable.bg_top_item_click);
			} else {
				iv_sku_arrow.setBackgroundResource(R.drawable.btn_expand);
				skuView.setVisibility(View.GONE);
				commondity_selling_sku_layout
						.setBackgroundResource(R.drawable.selector_item_all_circular);
			}
			// A header tap goes through showSku, which changes the data and redraws instead of
			// toggling the view directly.
			commondity_selling_sku_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSku(skuView,sku.SkuID,skuLsts,holder);
					}
				});

		}
	}
	
	/**
	 * 点击SKU条目展开或收起SKU的详情
	 * @param skuView SKU的布局View
	 * @param skuID 对应的SKU的ID
	 */
	private void showSku(final LinearLayout skuView, int skuID,List<SkuInfo> skuLsts,SellingViewHolder holder) {
		// Clears isShow on every SKU of every product, so expanding one SKU collapses any SKU that
		// was open before.
		for (ProductInfoDTO entity : sellingDataList) {
			for(SkuInfo sku : entity.SkuLst){
				sku.isShow = false;
			}
		}
		for(SkuInfo sku : skuLsts){
			if(skuID == sku.SkuID){
				// The tapped sub-view's current visibility decides the outcome: visible collapses
				// it, hidden expands it.
				if (skuView.getVisibility() == View.VISIBLE) {
					sku.isShow = false;
				} else {
					sku.isShow = true;
				}
			}
		}
		// notifyDataSetChanged makes the list call getView again, and addColumns then rebuilds the
		// sub-rows from the new isShow values.
		notifyDataSetChanged();
	}
}
