/*
 * Lists a product's trade records, one row per purchase, with the buyer name, pay time and a
 * sentence giving quantity, unit and amount spent. A null list is shown as an empty list, and
 * every row reports id 0.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.ProductTradeRecordDTO;

import java.util.List;

import net.tsz.afinal.utils.Utils;

public class ProductTradeRecordAdapter extends BaseAdapter {
	private List<ProductTradeRecordDTO> tradeRecords;
	private Activity aty;
	public ProductTradeRecordAdapter(Activity aty,List<ProductTradeRecordDTO> list){
		this.tradeRecords = list;
		this.aty = aty;
	}
	@Override
	public int getCount() {
		return tradeRecords==null ? 0 : tradeRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return tradeRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = aty.getLayoutInflater().inflate(R.layout.product_trade_item, null, false);
			holder.txtBuyerName = (TextView) convertView.findViewById(R.id.txtBuyerName);
			holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProductTradeRecordDTO item = (ProductTradeRecordDTO)getItem(pos);
		holder.txtBuyerName.setText(item.BuyerNm);
		// The pay time goes through Utils.parseTime with no try/catch, so an exception from it
		// leaves getView.
		holder.txtTime.setText(Utils.parseTime(item.PayTime));
		// The amount is Quantity times UnitPrice, so 3 units at 12.5 gives 37.5 before
		// Utils.getNumberFormat formats it. The amount is wrapped in a font tag so that
		// Html.fromHtml draws it in the accent colour.
		holder.txtContent.setText(Html.fromHtml(String.format("购入 %s %s，共消费<font color='#fe700a'>￥%s元</font>",item.Quantity,item.UnitName,Utils.getNumberFormat().format(Double.valueOf(item.Quantity) * item.UnitPrice.doubleValue()))));
		return convertView;
	}

	class ViewHolder {
		TextView txtBuyerName;
		TextView txtTime;
		TextView txtContent;
	}
}
