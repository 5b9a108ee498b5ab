package com.ralvavo.mmt.adapter.vh;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Views of a row of SellingListAdapter (products on sale). needInflate marks a row collapsed by
 * the delete animation, which the adapter must inflate again.
 */
public class SellingViewHolder {
	public ImageView iv_pic;
	public TextView tv_name;
	public TextView tv_price;
	public TextView tv_unit;
	public TextView tv_transaction_amount;
	public TextView tv_unitsin_stock_amount;
	public TextView tv_time;
	public RelativeLayout layout3;
	public LinearLayout layout4;
	public LinearLayout layout6;
	public LinearLayout layout8;
	public LinearLayout layout_sold_out;
	public LinearLayout layout_edit;
	public LinearLayout add_column_sku;
	public boolean needInflate;
}
