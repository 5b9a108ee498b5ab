/*
 * Backs a home-screen list in which every row shows four images from one HotMCodexsSpecialEntity:
 * its top, bottom-left, bottom-header and bottom-footer HotMCodex slots. getView either inflates a
 * row or reuses one. It then has FinalBitmap load each slot's ImgUrl into its ImageView and wires
 * each image so that a tap passes that slot's HotMCodex to the HomeActivity's
 * forwardSearchResultActivity. The list is held by reference from the constructor, so getCount
 * always reports its current size.
 */
package com.ralvavo.mmt.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.home.HomeActivity;
import com.ralvavo.mmt.pojo.HotMCodex;
import com.ralvavo.mmt.pojo.HotMCodexsSpecialEntity;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class HotContentAdapter  extends BaseAdapter{

	/**
	 * Each entry fills one whole row, so the row count equals the list size.
	 */
	private  List<HotMCodexsSpecialEntity> hotMCodexsSpecialEntitys;
	private HomeActivity aty;
	
    /**
     * Caches the four image views of a row and is stored as the row's tag, so recycled rows skip
     * the findViewById lookups.
     */
    class ViewHolder{   
        ImageView hot_content_pic1;
        ImageView hot_content_pic2;
        ImageView hot_content_pic3;
        ImageView hot_content_pic4;
    }
	
	public HotContentAdapter(HomeActivity aty,List<HotMCodexsSpecialEntity> hotMCodexsSpecialEntitys){
		this.hotMCodexsSpecialEntitys = hotMCodexsSpecialEntitys;
		this.aty = aty;
	}
	@Override
	public int getCount() {
		return hotMCodexsSpecialEntitys.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the row's entity.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {   
			viewHolder = new ViewHolder();   
              //根据自定义的Item布局加载布局
			convertView = aty.getLayoutInflater().inflate(R.layout.home_hot_list_item, null);   
			viewHolder.hot_content_pic1 = (ImageView)convertView.findViewById(R.id.hot_content_pic1);
			
			viewHolder.hot_content_pic2 = (ImageView)convertView.findViewById(R.id.hot_content_pic2);
			viewHolder.hot_content_pic3 = (ImageView)convertView.findViewById(R.id.hot_content_pic3);
			viewHolder.hot_content_pic4 = (ImageView)convertView.findViewById(R.id.hot_content_pic4);
			convertView.setTag(viewHolder);
        }else{ 
            viewHolder = (ViewHolder)convertView.getTag();   
        }		
		
		// The four slots are read without null checks, so every entity must have all four set,
		// each with an ImgUrl.
		HotMCodexsSpecialEntity hotMCodexsSpecialEntity = hotMCodexsSpecialEntitys.get(position);
		final HotMCodex hotMCodexTop = hotMCodexsSpecialEntity.hotMCodexTop;
		final HotMCodex hotMCodexBottomLeft = hotMCodexsSpecialEntity.hotMCodexBottomLeft;
		final HotMCodex hotMCodexBottomHeader = hotMCodexsSpecialEntity.hotMCodexBottomHeader;
		final HotMCodex hotMCodexBottomFooter = hotMCodexsSpecialEntity.hotMCodexBottomFooter;
		
		FinalBitmap.create(aty).display(viewHolder.hot_content_pic1, hotMCodexTop.ImgUrl);
		
		FinalBitmap.create(aty).display(viewHolder.hot_content_pic2, hotMCodexBottomLeft.ImgUrl);
		
		FinalBitmap.create(aty).display(viewHolder.hot_content_pic3, hotMCodexBottomHeader.ImgUrl);
		
		FinalBitmap.create(aty).display(viewHolder.hot_content_pic4, hotMCodexBottomFooter.ImgUrl);
		
		// Listeners are replaced on every bind, so a recycled row forwards the codex of its
		// current position, not the one the row was first built for.
		viewHolder.hot_content_pic1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					aty.forwardSearchResultActivity(hotMCodexTop);
			}
        });
		
		viewHolder.hot_content_pic2.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
				    aty.forwardSearchResultActivity(hotMCodexBottomLeft);
				
			}
        });
		
		viewHolder.hot_content_pic3.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
				    aty.forwardSearchResultActivity(hotMCodexBottomHeader);
				
			}
        });
		
		viewHolder.hot_content_pic4.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
				    aty.forwardSearchResultActivity(hotMCodexBottomFooter);
				
			}
        });
		
		return convertView;
	}
	

}
