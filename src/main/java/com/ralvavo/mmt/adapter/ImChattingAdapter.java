/*
 * Feeds a chat screen's list. Each message is drawn with a left layout when its SenderIMUID equals
 * contactIMUID, and with a right layout otherwise. getView builds or reuses the row for that type.
 * On right rows only, it sets the sending and failed indicators from the message State. It then
 * shows a time header when the gap to the previous message is large, and sets the message text. A
 * tap on a failed message's icon is reported through the OnItemClick callback given to the
 * constructor.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.ImMsgEntity;

import java.util.List;

import net.tsz.afinal.utils.Utils;

public class ImChattingAdapter extends BaseAdapter {

	/**
	 * Type codes returned by getItemViewType; type 0 is used when getItem yields null, which is
	 * why getViewTypeCount reports 3.
	 */
	private static final int ITEM_TYPE_LEFT  = 1;
	private static final int ITEM_TYPE_RIGHT = 2;
	private List<ImMsgEntity> msgs;
	private OnItemClick itemClick;
	private String contactIMUID;
	private Activity aty;
	
	public ImChattingAdapter(Activity aty,List<ImMsgEntity> msg,String contactIMUID, OnItemClick itemClick){
		msgs = msg;
		this.contactIMUID=contactIMUID;
		this.itemClick=itemClick;
		this.aty = aty;
	}
	
	@Override
	public int getCount() {
		return msgs==null?0:msgs.size();
	}

	@Override
	public Object getItem(int position) {
		return msgs==null?null:msgs.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		int type = 0;
		Object obj = getItem(position);
		if (obj != null) {
			ImMsgEntity i = (ImMsgEntity)obj;
			if(i.SenderIMUID!=null&&i.SenderIMUID.equals(contactIMUID)){
				type=ITEM_TYPE_LEFT;
			}else{
				type=ITEM_TYPE_RIGHT;
			}
		}
		return type;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder viewHolder;
		// ListView hands back only views of the same type, so a reused view's layout and holder
		// fields always match type.
		if (convertView == null) {   
			viewHolder = new ViewHolder();   
			switch (type) {
			case ITEM_TYPE_LEFT:
				convertView = aty.getLayoutInflater().inflate(R.layout.im_chatting_left_item, null);
				break;
			case ITEM_TYPE_RIGHT:
				convertView = aty.getLayoutInflater().inflate(R.layout.im_chatting_right_item, null);
				// Only right rows get progress and imgSendFail; on left rows these stay null,
				// which the null check below relies on to skip the state indicators.
				viewHolder.progress=(ProgressBar) convertView.findViewById(R.id.progress);
				viewHolder.imgSendFail=(ImageView) convertView.findViewById(R.id.imgSendFail);
				break;
			default:
				break;
			}
			viewHolder.timeLayout=convertView.findViewById(R.id.timeLayout);
			viewHolder.txtTime=(TextView)convertView.findViewById(R.id.txtTime);
			viewHolder.textView=(TextView) convertView.findViewById(R.id.txtContent);
			convertView.setTag(viewHolder);
        }else{ 
            viewHolder = (ViewHolder)convertView.getTag();   
        }
		final ImMsgEntity item = (ImMsgEntity)getItem(position);
		if(viewHolder.progress!=null){
			// For MESSAGE_SEND or MESSAGE_RECEIVE both indicators are hidden. For MESSAGE_SEND_FAIL
			// the failure icon is shown, and tapping it passes the item to itemClick. For
			// MESSAGE_SENDING the progress bar is shown. Any other state keeps the visibility left
			// over from the recycled view.
			if(item.State==MUICode.MESSAGE_SEND||item.State==MUICode.MESSAGE_RECEIVE){
				viewHolder.progress.setVisibility(View.INVISIBLE);
				viewHolder.imgSendFail.setVisibility(View.GONE);
			}else if(item.State==MUICode.MESSAGE_SEND_FAIL){
				viewHolder.progress.setVisibility(View.INVISIBLE);
				viewHolder.imgSendFail.setVisibility(View.VISIBLE);
				viewHolder.imgSendFail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(itemClick!=null){
							itemClick.itemClick(item);
						}
					}
				});
			}else if(item.State==MUICode.MESSAGE_SENDING){
				viewHolder.progress.setVisibility(View.VISIBLE);
				viewHolder.imgSendFail.setVisibility(View.GONE);
			}
		}
		// A header appears for the first message, and whenever Utils.getSpacingTime reports more
		// than 300000 between this message's SendTime and the previous one's. For example,
		// position 3 is compared with msgs.get(2).
		if(position==0||(position>0&&Utils.getSpacingTime(item.SendTime, msgs.get(position-1).SendTime)>300000)){
			viewHolder.timeLayout.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(item.SendTime))
				viewHolder.txtTime.setText(Utils.parseTime(Utils.requestDateFormat,item.SendTime));
		}else{
			viewHolder.timeLayout.setVisibility(View.GONE);
		}
		viewHolder.textView.setText(item.Message);
		return convertView;
	}

	/**
	 * Held as the row tag; progress and imgSendFail are non-null only for right-side rows.
	 */
	public class ViewHolder{
		 public TextView textView;
		 public TextView txtTime;
		 public View timeLayout;
		 public ProgressBar progress;
		 public ImageView imgSendFail;
	}
	
	/**
	 * Callback for tapping the failure icon of a message whose State is MESSAGE_SEND_FAIL.
	 */
	public interface OnItemClick{
		public void itemClick(ImMsgEntity item);
	}
	
}
