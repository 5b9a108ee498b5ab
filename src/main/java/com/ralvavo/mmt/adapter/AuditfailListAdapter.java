/*
 * Binds each failed-publish ProductInfoDTO to a row showing its image, title and failure reason,
 * with buttons that send the product's first SKU ID to CommodityShowListActivity for republishing
 * or for deletion with state code 13. A recycled view is reused only while its AudifailViewHolder
 * has needInflate false; otherwise a fresh row is inflated, and setAudifailViewHolder always
 * builds the holder with that flag cleared.
 */
package com.ralvavo.mmt.adapter;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.vh.AudifailViewHolder;
import com.ralvavo.mmt.commodity.CommodityShowListActivity;
import com.ralvavo.mmt.pojo.ProductInfoDTO;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 发布失败
 * adapter
 */
public class AuditfailListAdapter extends BaseAdapter {
	private List<ProductInfoDTO> auditfailDataList;
	/**
	 * Rebuilt on every bind; holds only the last bound row's formatted text.
	 */
	private Spanned sp;
	private CommodityShowListActivity aty;

	public AuditfailListAdapter(CommodityShowListActivity aty, List<ProductInfoDTO> auditfailDataList) {
		this.auditfailDataList = auditfailDataList;
		this.aty = aty;
	}

	@Override
	public int getCount() {
		return auditfailDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return auditfailDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = aty.getLayoutInflater().inflate(R.layout.commondity_auditfail_list_item, null, false);
			setAudifailViewHolder(convertView);
		} else if (((AudifailViewHolder) convertView.getTag()).needInflate) {
			convertView = aty.getLayoutInflater().inflate(R.layout.commondity_auditfail_list_item, null, false);
			setAudifailViewHolder(convertView);
		}
		final AudifailViewHolder holder = (AudifailViewHolder) convertView.getTag();
		final ProductInfoDTO entity = auditfailDataList.get(pos);
		FinalBitmap.create(aty).display(holder.iv_pic, entity.ProImgUrl);
		holder.tv_name.setText(""+entity.ProductTitle);
		// Puts the localized heading on one line and the failure cause on the next through the
		// HTML line break.
		sp = Html.fromHtml(aty.getString(R.string.no_auditfail_reason) + " <br/>" + entity.FailureCause);
		holder.tv_failure_cause.setText(sp);
		holder.layout_reset_release.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Assumes SkuLst holds at least one entry; only the first SKU's SkuID_g identifies
				// the product.
				aty.republishProduct(entity.SkuLst.get(0).SkuID_g);								
			}
		});
		// Passed with pos so the activity receives the exact row view that was tapped.
		final View itemView = convertView;
		holder.layout_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//删除失败发布商品状态
				aty.deleteAuditfailProductState(13, itemView, pos, entity.SkuLst.get(0).SkuID_g);	
			}
		});						
		return convertView;
	}

	/**初始化发布失败ViewHolder*/
	private void setAudifailViewHolder(View convertView) {
		AudifailViewHolder holder = new AudifailViewHolder();
		holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
		holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		holder.tv_failure_cause = (TextView) convertView.findViewById(R.id.tv_failure_cause);
		holder.layout_reset_release = (LinearLayout) convertView.findViewById(R.id.layout_reset_release);
		holder.layout_delete = (LinearLayout) convertView.findViewById(R.id.layout_delete);
		holder.needInflate = false;
		convertView.setTag(holder);
	}
}
