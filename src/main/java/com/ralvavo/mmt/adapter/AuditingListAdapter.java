/*
 * Binds each under-review ProductInfoDTO to a row with image, title and publish time, plus a
 * delete button that hands the activity state code 11, the row view, its position and the first
 * SKU's SkuID_g. A recycled view whose AuditingViewHolder has needInflate set is replaced by a
 * fresh inflation rather than reused.
 */
package com.ralvavo.mmt.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.vh.AuditingViewHolder;
import com.ralvavo.mmt.commodity.CommodityShowListActivity;
import com.ralvavo.mmt.pojo.ProductInfoDTO;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 审核中
 * adapter
 */
public class AuditingListAdapter extends BaseAdapter{
	private List<ProductInfoDTO> auditingDataList;
	private CommodityShowListActivity aty;

	public AuditingListAdapter(CommodityShowListActivity aty, List<ProductInfoDTO> auditingDataList) {
		this.auditingDataList = auditingDataList;
		this.aty = aty;
	}

	@Override
	public int getCount() {
		return auditingDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return auditingDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against parent without attaching lets the row take the parent's layout
			// parameters while the list view still adds it itself.
			convertView = aty.getLayoutInflater().inflate(R.layout.commondity_auditing_list_item, parent, false);
			setAuditingViewHolder(convertView);
		} else if (((AuditingViewHolder) convertView.getTag()).needInflate){
			convertView = aty.getLayoutInflater().inflate(R.layout.commondity_auditing_list_item, parent, false);
			setAuditingViewHolder(convertView);
		}
		final AuditingViewHolder holder = (AuditingViewHolder) convertView.getTag();
		final ProductInfoDTO entity = auditingDataList.get(pos);
		FinalBitmap.create(aty).display(holder.iv_pic, entity.ProImgUrl);
		holder.tv_name.setText(""+entity.ProductTitle);
		// The label string is followed directly by Ctime, with no separator added here.
		holder.tv_time.setText(aty.getString(R.string.tv_publish_time)+entity.Ctime);
		final View itemView = convertView;
		holder.layout_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//删除审核中发布的商品状态								
				aty.deleteAuditingProductState(11, itemView, pos, entity.SkuLst.get(0).SkuID_g);				
			}
		});						
		return convertView;
	}

	/**初始化审核中ViewHolder*/
	private void setAuditingViewHolder(View convertView) {
		AuditingViewHolder holder = new AuditingViewHolder();
		holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
		holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		holder.layout_delete = (LinearLayout) convertView.findViewById(R.id.layout_delete);	
		// Cleared so this new row is reused until something flags it for reinflation.
		holder.needInflate = false;
		convertView.setTag(holder);
	}
}
