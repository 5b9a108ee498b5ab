/*
 * Binds a list of product search results to ListView rows, each showing a picture, title, price,
 * unit name and completed-deal count. getCount and getItem both accept a null list, and getView
 * binds nothing when getItem returns null. Inflated rows are reused through a ViewHolder stored in
 * the row's tag.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.SearchProductResult;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.Utils;

public class SearchProductListAdapter extends BaseAdapter {

	/**
	 * This is the caller's own list object, not a copy, so later changes to that list are what the
	 * adapter reads.
	 */
	private List<SearchProductResult.ProductResult> lstProduct;
	private Activity ctx;
	
	public SearchProductListAdapter(Activity ctx,List<SearchProductResult.ProductResult> source){
		this.lstProduct = source;
		this.ctx = ctx;
	}
	
	@Override
	public int getCount() {
		return lstProduct != null?lstProduct.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the list is null or the position is at or past the end; for example,
		// size 3 with position 3 gives null.
		return lstProduct!=null && getCount() > position?lstProduct.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// On a row's first use, the layout is inflated and its child views are cached in a
		// ViewHolder set as the tag. Recycled rows get the holder back from the tag, so the
		// lookups run only once per row.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = ctx.getLayoutInflater().inflate(R.layout.search_products_item, null,false);
			holder.imgPic = (ImageView)convertView.findViewById(R.id.search_productpic);
			holder.txtProductName = (TextView)convertView.findViewById(R.id.search_productname);
			holder.txtProductPrice = (TextView)convertView.findViewById(R.id.search_productprice);
			holder.imgPic = (ImageView)convertView.findViewById(R.id.search_productpic);
			holder.txtProductPrice = (TextView)convertView.findViewById(R.id.search_productprice);
			// The price colour is set only once, at inflation, and nothing later changes it, so
			// recycled rows keep it.
			holder.txtProductPrice.setTextColor(Color.rgb(243,132,0));
			holder.txtProductUnit = (TextView)convertView.findViewById(R.id.search_productunit);
			holder.txtProductAmount = (TextView)convertView.findViewById(R.id.search_productamount);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Object objItem = getItem(position);
		if(objItem!=null){
			SearchProductResult.ProductResult sourceItem = (SearchProductResult.ProductResult)objItem;
			// A fresh FinalBitmap from create is asked to display the trimmed ImgUrl into this
			// row's image view.
			FinalBitmap.create(ctx).display(holder.imgPic, sourceItem.ImgUrl.trim());
			holder.txtProductName.setText(sourceItem.ProductTitle);
			// The price text is the dollar string resource followed by UnitPrice as formatted by
			// Utils.getNumberFormat.
			holder.txtProductPrice.setText(String.format("%s%s", ctx.getString(R.string.dollar),Utils.getNumberFormat().format(sourceItem.UnitPrice)));
			holder.txtProductUnit.setText(String.format("%s", sourceItem.UnitName));
			// The count is first written as plain text so that the next step can read it back and
			// restyle it.
			holder.txtProductAmount.setText(String.format("已成交%s笔", sourceItem.TransactionAmount));
			// If specialFontStyle throws, the stack trace is printed and the plain text from the
			// line above stays on screen.
			try {
				holder.txtProductAmount.setText(Utils.specialFontStyle(holder.txtProductAmount.getText().toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}
 class ViewHolder{
	private ImageView imgPic;
	private TextView txtProductName;
	private TextView txtProductPrice;
	private TextView txtProductUnit;
	private TextView txtProductAmount;
 }
}
