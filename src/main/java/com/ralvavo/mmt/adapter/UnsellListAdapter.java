/*
 * Binds a list of unsold products to list rows, each showing an image, title, price range and
 * either a single-SKU summary or a stack of expandable per-SKU panels built by addColumns. Row
 * buttons pass put-away, edit, delete and detail actions to the hosting activity, and the
 * row-level actions always use the product's first SKU. Which panel is expanded is stored in each
 * SkuInfo's isShow flag. showSku rewrites those flags and calls notifyDataSetChanged, and getView
 * then redraws the panels from them. The adapter keeps the caller's list by reference, so outside
 * changes to it appear on the next refresh.
 */
package com.ralvavo.mmt.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.vh.UnsellViewHolder;
import com.ralvavo.mmt.commodity.CommodityShowListActivity;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.constant.EnumInterface.IsUpdateState;
import com.ralvavo.mmt.common.constant.EnumInterface.PutwayOrSave;
import com.ralvavo.mmt.pojo.ProductInfoDTO;
import com.ralvavo.mmt.pojo.SkuInfo;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.Utils;

public class UnsellListAdapter extends BaseAdapter {

	/**
	 * Same list object the activity passed in; getCount, getItem, getView and showSku all read it
	 * directly.
	 */
	private List<ProductInfoDTO> unsellDataList;
	private CommodityShowListActivity aty;

	public UnsellListAdapter(CommodityShowListActivity activity,
			List<ProductInfoDTO> dataList) {
		unsellDataList = dataList;
		aty = activity;
	}

	@Override
	public int getCount() {
		return unsellDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return unsellDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id changes whenever items are inserted or removed
		// before it.
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		// A recycled row is reused unless its holder's needInflate flag is set; nothing in this
		// adapter sets that flag to true, since setUnsellViewHolder always stores false.
		View view = convertView;
		if (view == null) {
			view = aty.getLayoutInflater().inflate(
					R.layout.commondity_unsell_list_item, null, false);
			setUnsellViewHolder(view);
		} else {
			// Assumes every recycled view carries the UnsellViewHolder tag that
			// setUnsellViewHolder attached.
			if (((UnsellViewHolder) view.getTag()).needInflate) {
				view = aty.getLayoutInflater().inflate(
						R.layout.commondity_unsell_list_item, null, false);
				setUnsellViewHolder(view);
			}
		}
		final UnsellViewHolder holder = (UnsellViewHolder) view.getTag();
		final ProductInfoDTO entity = unsellDataList.get(pos);

		FinalBitmap.create(aty).display(holder.iv_pic, entity.ProImgUrl);// 加载图片
		// Concatenating with "" turns a null title into the text "null" instead of failing.
		holder.tv_name.setText("" + entity.ProductTitle);
		holder.tv_price.setText(aty.getString(R.string.dollar) + entity.PriceRange);
		holder.tv_unit.setText("" + (entity.PriceRangeUnit));

		// Clears and refills the SKU container on every bind, so a recycled row never keeps panels
		// belonging to another product.
		addColumns(pos, entity.SkuLst, holder);
		// One SKU: show the layout6 summary with that SKU's stock, unit and expiry, show layout4
		// and hide layout8. Any other count: hide layout6, blank stock and time, show layout8 and
		// hide layout4.
		if (entity.SkuLst.size() == 1) {
			holder.layout6.setVisibility(View.VISIBLE);
			holder.tv_transaction_amount.setText("已成交"
					+ entity.TransactionAmount + "笔");
			holder.tv_unitsin_stock_amount.setText("库存: "
					+ Utils.formatUnitCount(entity.SkuLst.get(0).UnitsInStock)
					+ entity.SkuLst.get(0).UnitName);
			holder.tv_time.setText("过期: " + entity.SkuLst.get(0).ExpTime);

			holder.layout8.setVisibility(View.GONE);
			holder.layout4.setVisibility(View.VISIBLE);
		} else {
			holder.layout6.setVisibility(View.GONE);
			holder.tv_transaction_amount.setText("已成交"
					+ entity.TransactionAmount + "笔");
			holder.tv_unitsin_stock_amount.setText("");
			holder.tv_time.setText("");

			holder.layout8.setVisibility(View.VISIBLE);
			holder.layout4.setVisibility(View.GONE);
		}

		// Restyles the already-set "已成交N笔" text; if styling throws, the stack trace is printed and
		// the plain text stays.
		try {
			holder.tv_transaction_amount.setText(Utils
					.specialFontStyle(holder.tv_transaction_amount.getText()
							.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		holder.layout_put_away.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Put-away only goes ahead when the activity reports ID-card authentication as
				// true; otherwise the click does nothing here.
				if (aty.getIDCardAuthState()) {
					aty.editPublishProduct(entity.SkuLst.get(0).SkuID_g, entity.SkuLst.get(0).SkuID,
							IsUpdateState.PUT_AWAY.getData(), PutwayOrSave.put_way.getData());// 上架
				}
			}
		});
		/*
		 * 编辑
		 */
		holder.layout_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				aty.editPublishProduct(entity.SkuLst.get(0).SkuID_g, entity.SkuLst.get(0).SkuID,
						IsUpdateState.EDIT.getData(), PutwayOrSave.SAVE.getData());// 保存

			}
		});
		/*
		 * 删除
		 */
		final View itemView = view;
		// itemView is a final copy of the row so this listener can hand the row view and position
		// to the activity's delete handler.
		holder.layout_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				aty.deleteUnsellProductState(10, itemView, pos, entity.SkuLst.get(0).SkuID_g);
			}
		});
		holder.layout3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the detail screen only when the product has at least one SKU, passing the
				// first SKU's SkuID_g under the key "productGUID".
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
	 * 创建tag
	 * @param view
	 */
	private void setUnsellViewHolder(View view) {
		// Runs once per inflate, so the findViewById lookups are paid once and later binds read
		// the cached views from the tag.
		UnsellViewHolder holder = new UnsellViewHolder();
		holder.iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
		holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
		holder.tv_price = (TextView) view.findViewById(R.id.tv_price);
		holder.tv_unit = (TextView) view.findViewById(R.id.tv_unit);
		holder.tv_transaction_amount = (TextView) view
				.findViewById(R.id.tv_transaction_amount);
		holder.tv_unitsin_stock_amount = (TextView) view
				.findViewById(R.id.tv_unitsin_stock_amount);
		holder.tv_time = (TextView) view.findViewById(R.id.tv_time);

		holder.layout6 = (LinearLayout) view.findViewById(R.id.layout6);// 只有一件虚拟货品才显示的布局
		holder.layout4 = (LinearLayout) view.findViewById(R.id.layout4);// 只有一件虚拟货品才显示的布局
		holder.layout3 = (RelativeLayout) view.findViewById(R.id.layout3);// 查看详情
		holder.layout_put_away = (LinearLayout) view
				.findViewById(R.id.layout_put_away);// 上架按钮
		holder.layout_edit = (LinearLayout) view.findViewById(R.id.layout_edit);// 编辑按钮
		holder.layout_delete = (LinearLayout) view
				.findViewById(R.id.layout_delete);

		holder.layout8 = (LinearLayout) view.findViewById(R.id.layout8);// 多个虚拟货品才显示的布局
		holder.add_column_sku = (LinearLayout) view
				.findViewById(R.id.add_column_sku);
		// False marks this holder's view as reusable by getView.
		holder.needInflate = false;

		view.setTag(holder);
	}

	/**
	 * 添加sku
	 */
	private void addColumns(final int pos, final List<SkuInfo> skuLsts,
			final UnsellViewHolder holder) {
		final LinearLayout ll_add_sku = holder.add_column_sku;
		// Container is emptied first; with zero or one SKU it stays empty, because a single SKU is
		// shown through layout6 instead.
		ll_add_sku.removeAllViews();
		if (skuLsts == null || skuLsts.size() == 0) {// 无数据
			return;
		} else if (skuLsts.size() == 1) {// 只有一件虚拟货品的Sku
			return;
		}

		// Each SKU gets its own inflated sub-item; the listeners below capture that sku, so their
		// actions target it rather than the row's first SKU.
		for (final SkuInfo sku : skuLsts) {
			final View item_my_sku = aty.getLayoutInflater().inflate(
					R.layout.commondity_unsell_sku_list_item, null, false);

			final LinearLayout skuView = (LinearLayout) item_my_sku
					.findViewById(R.id.layout_sku_detail_item);
			final TextView tv_sku_stock_amount = (TextView) skuView
					.findViewById(R.id.tv_sku_stock_amount);
			final TextView tv_sku_unit = (TextView) skuView
					.findViewById(R.id.tv_sku_unit);

			final TextView tv_range_limit1, tv_range_price1;
			final TextView tv_range_limit2, tv_range_price2;
			final TextView tv_range_limit3, tv_range_price3;

			tv_range_limit1 = (TextView) skuView
					.findViewById(R.id.tv_range_limit1);
			tv_range_price1 = (TextView) skuView
					.findViewById(R.id.tv_range_price1);
			tv_range_limit2 = (TextView) skuView
					.findViewById(R.id.tv_range_limit2);
			tv_range_price2 = (TextView) skuView
					.findViewById(R.id.tv_range_price2);
			tv_range_limit3 = (TextView) skuView
					.findViewById(R.id.tv_range_limit3);
			tv_range_price3 = (TextView) skuView
					.findViewById(R.id.tv_range_price3);

			TextView tv_exp_time = (TextView) skuView
					.findViewById(R.id.tv_exp_time);
			TextView tv_sku_name = (TextView) item_my_sku
					.findViewById(R.id.tv_sku_name);
			RelativeLayout commondity_unsell_sku_layout = (RelativeLayout) item_my_sku
					.findViewById(R.id.commondity_unsell_sku_layout);
			ImageView iv_sku_arrow = (ImageView) item_my_sku
					.findViewById(R.id.iv_sku_arrow);
			ImageView iv_line = (ImageView) item_my_sku
					.findViewById(R.id.iv_line);

			LinearLayout layout_put_away = (LinearLayout) item_my_sku
					.findViewById(R.id.layout_put_away);// 上架按钮
			LinearLayout layout_edit = (LinearLayout) item_my_sku
					.findViewById(R.id.layout_edit);// 编辑按钮
			LinearLayout layout_delete = (LinearLayout) item_my_sku
					.findViewById(R.id.layout_delete);// 删除按钮
			LinearLayout layout_range_limit1 = (LinearLayout) skuView
					.findViewById(R.id.layout_range_limit1);
			LinearLayout layout_range_limit2 = (LinearLayout) skuView
					.findViewById(R.id.layout_range_limit2);
			LinearLayout layout_range_limit3 = (LinearLayout) skuView
					.findViewById(R.id.layout_range_limit3);

			layout_put_away.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (aty.getIDCardAuthState()) {
						aty.editPublishProduct(sku.SkuID_g, sku.SkuID, IsUpdateState.PUT_AWAY.getData(),
								PutwayOrSave.put_way.getData());// 上架
					}
				}
			});
			/*
			 * 编辑
			 */
			layout_edit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					aty.editPublishProduct(sku.SkuID_g, sku.SkuID, IsUpdateState.EDIT
							.getData(), PutwayOrSave.SAVE.getData());// 保存

				}
			});
			/*
			 * 删除
			 */
			layout_delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Per-SKU delete passes the sub-item view, both SKU ids and the row position,
					// unlike the row-level delete, which passes the whole row.
					aty.deleteUnsellProductState(10, item_my_sku, sku.SkuID_g, sku.SkuID, 102, pos);
				}
			});

			tv_sku_name.setText("" + sku.SkuTitle);
			tv_sku_stock_amount.setText("" + sku.UnitsInStock);
			tv_sku_unit.setText("" + sku.UnitName);
			// index counts the non-zero RangeLimit tiers; a zero limit hides that tier's layout
			// and leaves its price blank.
			int index = 0;

			if (sku.RangeLimit1 == 0) {
				layout_range_limit1.setVisibility(View.GONE);
			} else {
				// Price text is the currency string, the formatted price, then "元/" and the unit
				// name.
				tv_range_price1.setText(aty.getString(R.string.dollar) + Utils.getNumberFormat().format( sku.RangePrice1) + "元/" + sku.UnitName);
				index++;
			}

			if (sku.RangeLimit2 == 0) {
				layout_range_limit2.setVisibility(View.GONE);
			} else {
				tv_range_price2.setText(aty.getString(R.string.dollar) + Utils.getNumberFormat().format( sku.RangePrice2) + "元/" + sku.UnitName);
				index++;
			}

			if (sku.RangeLimit3 == 0) {
				layout_range_limit3.setVisibility(View.GONE);
			} else {
				tv_range_price3.setText(aty.getString(R.string.dollar) + Utils.getNumberFormat().format( sku.RangePrice3) + "元/" + sku.UnitName);
				index++;
			}

			// Labels treat each tier as running up to one below the next tier's limit. For limits
			// 1, 10 and 50 with unit 件, index is 3 and the labels read "1 - 9件", "10 - 49件" and
			// "50件以上". For limits 5 and 6, index is 2; because 6 - 5 == 1 the first label is just
			// "5件", and the second is "6件以上".
			if (index == 1) {
				tv_range_limit1.setText(sku.RangeLimit1 + sku.UnitName + "以上");
			} else if (index == 2) {
				if (sku.RangeLimit2 - sku.RangeLimit1 == 1) {
					tv_range_limit1.setText(sku.RangeLimit1 + sku.UnitName);
				} else {
					tv_range_limit1.setText(sku.RangeLimit1 + " - "
							+ (sku.RangeLimit2 - 1) + sku.UnitName);
				}
				tv_range_limit2.setText(sku.RangeLimit2 + sku.UnitName + "以上");
			} else if (index == 3) {
				if (sku.RangeLimit2 - sku.RangeLimit1 == 1) {
					tv_range_limit1.setText(sku.RangeLimit1 + sku.UnitName);
				} else {
					tv_range_limit1.setText(sku.RangeLimit1 + " - "
							+ (sku.RangeLimit2 - 1) + sku.UnitName);
				}

				if (sku.RangeLimit3 - sku.RangeLimit2 == 1) {
					tv_range_limit2.setText(sku.RangeLimit2 + sku.UnitName);
				} else {
					tv_range_limit2.setText(sku.RangeLimit2 + " - "
							+ (sku.RangeLimit3 - 1) + sku.UnitName);
				}

				tv_range_limit3.setText(sku.RangeLimit3 + sku.UnitName + "以上");
			}
			// Expiry time is shown as is, with null becoming "null".
			tv_exp_time.setText("" + sku.ExpTime);

			ll_add_sku.addView(item_my_sku);
			// 根据属性去处理显示，和样式
			if (sku.isShow) {// 展示的
				iv_sku_arrow.setBackgroundResource(R.drawable.btn_collapse);
				skuView.setVisibility(View.VISIBLE);
				commondity_unsell_sku_layout
						.setBackgroundResource(R.drawable.bg_top_item_click);

			} else {
				iv_sku_arrow.setBackgroundResource(R.drawable.btn_expand);
				skuView.setVisibility(View.GONE);
				commondity_unsell_sku_layout
						.setBackgroundResource(R.drawable.selector_item_all_circular);
			}

			// The header hands its own panel to showSku so that the panel's current visibility
			// decides between expanding and collapsing.
			commondity_unsell_sku_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showSku(skuView, sku.SkuID, skuLsts, holder);
				}
			});
		}
	}

	/**
	 * 处理sku的点击事件，展开和闭合，箭头变化
	 * @param skuView
	 * @param skuID
	 * @param skuLsts
	 */
	private void showSku(LinearLayout skuView, int skuID,
			List<SkuInfo> skuLsts, UnsellViewHolder holder) {
		// Clears isShow on every SKU of every product, so a click also collapses any panel that
		// was open in another row.
		for (ProductInfoDTO info : unsellDataList) {
			for (SkuInfo sku : info.SkuLst) {
				sku.isShow = false;
			}
		}

		// Matches by SkuID within this product's SKUs. A visible panel stays false, which
		// collapses it; a hidden one becomes true. notifyDataSetChanged then makes getView rebuild
		// every panel from these flags.
		for (SkuInfo sku : skuLsts) {
			if (skuID == sku.SkuID) {
				if (skuView.getVisibility() == View.VISIBLE) {
					sku.isShow = false;
				} else {
					sku.isShow = true;
				}
			}
		}
		notifyDataSetChanged();

	}

}
