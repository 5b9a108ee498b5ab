/*
 * Fills a list of product comments, one row each with the buyer name, publish time and content,
 * reusing rows through a tag-held ViewHolder. A null list is shown as an empty list.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.ProductComments;

import java.util.List;

import net.tsz.afinal.utils.Utils;

public class ProductCommentAdapter extends BaseAdapter {
	private List<ProductComments> comments;
	private Activity aty;
	public ProductCommentAdapter(Activity aty,List<ProductComments> list){
		this.comments = list;
		this.aty = aty;
	}
	@Override
	public int getCount() {
		return comments==null?0:comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = aty.getLayoutInflater().inflate(R.layout.product_comment_item, null, false);
			holder.txtBuyerName = (TextView) convertView.findViewById(R.id.txtBuyerName);
			holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			holder.txtContent = (TextView)convertView.findViewById(R.id.txtContent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProductComments item = (ProductComments)getItem(pos);
		holder.txtBuyerName.setText(item.BuyerNm);
		// The publish time is formatted by Utils.parseTime. There is no try/catch here, so any
		// exception it throws leaves getView.
		holder.txtTime.setText(Utils.parseTime(item.PubTime));
		// The content is parsed as HTML, so any markup in it is rendered and entities are decoded
		// instead of being shown literally.
		holder.txtContent.setText(Html.fromHtml(item.Content));
		return convertView;
	}

	class ViewHolder {
		TextView txtBuyerName;
		TextView txtTime;
		TextView txtContent;
	}
}
