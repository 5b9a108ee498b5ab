/*
 * Collects a rating and written comment for every item of an order. The constructor builds
 * buyerEvaluationLists in step with orderDetails, one BuyerEvaluationList per item carrying its
 * SkuGuid, and the caller reads the filled entries through getBuyerEvaluationLists. Because rows
 * are recycled, getView first detaches the radio and text listeners left from the row's previous
 * position, restores this position's saved choice and text, then attaches new listeners bound to
 * this position so input writes back only to its own entry.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.pojo.BuyerEvaluationList;
import com.ralvavo.mmt.pojo.OrderDetailItem;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class BuyerCommentAdapter extends BaseAdapter {
	private List<OrderDetailItem> orderDetails;
    private List<BuyerEvaluationList> buyerEvaluationLists;
	private Activity ctx;

	public BuyerCommentAdapter(Activity ctx, List<OrderDetailItem> orderDetails) {
        this.ctx = ctx;
        this.orderDetails = orderDetails;
        // Sized once from orderDetails; getView indexes both lists by the same position, so items
        // must not be added to orderDetails after construction.
        this.buyerEvaluationLists = new ArrayList<>(orderDetails.size());
        for (OrderDetailItem item : orderDetails) {
            BuyerEvaluationList buyerEvaluation = new BuyerEvaluationList();
            buyerEvaluation.SkuGuid = item.SkuGuid;
            // -1 marks that no rating has been chosen yet; checking a radio replaces it.
            buyerEvaluation.EvaluationKind = -1;
            buyerEvaluationLists.add(buyerEvaluation);
        }
	}

	@Override
	public int getCount() {
		return orderDetails.size();
	}

	@Override
	public Object getItem(int position) {
		return orderDetails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Set on the first bind so focus is requested only once, on whichever row is bound first.
	 */
	private boolean isfirst;
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
        // Final copy captured by the listeners, tying each to the position it was bound for.
        final int position = pos;
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ctx.getLayoutInflater().inflate(R.layout.buyer_comment_list_item, null, false);
			holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.et_message = (EditText) convertView.findViewById(R.id.et_message);
			holder.radio_group = (RadioGroup) convertView.findViewById(R.id.radio_group);
			holder.radio_good_comment = (RadioButton) convertView.findViewById(R.id.radio_good_comment);
			holder.radio_mid_comment = (RadioButton) convertView.findViewById(R.id.radio_mid_comment);
			holder.radio_bad_comment = (RadioButton) convertView.findViewById(R.id.radio_bad_comment);
			holder.iv_clear = (LinearLayout) convertView.findViewById(R.id.iv_clear);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (!isfirst) {
			isfirst = true;	
			holder.et_message.requestFocus();
		}
		// Removed before check() so restoring this row's rating does not fire the previous
		// position's listener and overwrite that entry.
		holder.radio_group.setOnCheckedChangeListener(null);	
		// The active TextWatcher is kept in the EditText tag so it can be removed before setText
		// below, which would otherwise write this row's text into the old position's Content.
		Object object = holder.et_message.getTag();
		if (object != null) {
			holder.et_message.removeTextChangedListener((TextWatcher)object);
		}
		final OrderDetailItem entity = orderDetails.get(position);
		FinalBitmap.create(ctx).display(holder.iv_pic, entity.ImageUrl);
		holder.tv_name.setText(entity.ProductName);
		
		if (buyerEvaluationLists.get(pos).good) {
			holder.radio_group.check(holder.radio_good_comment.getId());
		} else if (buyerEvaluationLists.get(pos).mid) {
			holder.radio_group.check(holder.radio_mid_comment.getId());
		} else if (buyerEvaluationLists.get(pos).bad) {
			holder.radio_group.check(holder.radio_bad_comment.getId());
		} else {
			// Passing -1 clears any selection carried over from the recycled row.
			holder.radio_group.check(-1);
		}
					
		holder.radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {									
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// All three flags are cleared first, so an id matching no case leaves none set and
				// EvaluationKind unchanged.
				buyerEvaluationLists.get(position).good = false;
                buyerEvaluationLists.get(position).mid = false;
                buyerEvaluationLists.get(position).bad = false;
				switch (checkedId) {
				case R.id.radio_good_comment:
                    buyerEvaluationLists.get(position).EvaluationKind = EnumInterface.EvaluationKind.GOOD_COMMENT.getData();
                    buyerEvaluationLists.get(position).good = true;
                    buyerEvaluationLists.get(position).mid = false;
                    buyerEvaluationLists.get(position).bad = false;
					break;
				case R.id.radio_mid_comment:
                    buyerEvaluationLists.get(position).EvaluationKind = EnumInterface.EvaluationKind.MID_COMMENT.getData();
                    buyerEvaluationLists.get(position).mid = true;
                    buyerEvaluationLists.get(position).good = false;
                    buyerEvaluationLists.get(position).bad = false;
					break;
				case R.id.radio_bad_comment:
                    buyerEvaluationLists.get(position).EvaluationKind = EnumInterface.EvaluationKind.BAD_COMMENT.getData();
                    buyerEvaluationLists.get(position).bad = true;
                    buyerEvaluationLists.get(position).good = false;
                    buyerEvaluationLists.get(position).mid = false;
					break;
				default:
					break;
				}
			}
		});
		
		// A null or empty comment hides the clear button; otherwise the saved text is restored and
		// the button shown.
		if (buyerEvaluationLists.get(position).Content == null || "".equals(buyerEvaluationLists.get(pos).Content)) {
			holder.et_message.setText("");
            holder.iv_clear.setVisibility(View.GONE);
		} else {
			holder.et_message.setText(buyerEvaluationLists.get(pos).Content);
            holder.iv_clear.setVisibility(View.VISIBLE);
            Editable et = holder.et_message.getText();
            // 设置光标位置到文本的最后方.
            Selection.setSelection(et, holder.et_message.getText().length());
		}
        final ViewHolder itemHolder = holder;
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps focus on this field while typing and shows the clear button only when text
				// is present.
				itemHolder.et_message.requestFocus();
				if (!TextUtils.isEmpty(s.toString())) {
					itemHolder.iv_clear.setVisibility(View.VISIBLE);
				} else {
					itemHolder.iv_clear.setVisibility(View.GONE); 
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
                // Saves the text into this position's entry on every edit, so it survives
                // recycling and is returned by getBuyerEvaluationLists.
                buyerEvaluationLists.get(position).Content = s.toString();
			}
		};
		holder.et_message.setTag(watcher); 
		holder.et_message.addTextChangedListener(watcher);
		holder.iv_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setText("") also triggers the watcher, which hides the button and stores the
				// empty text; Content is then set again directly.
				itemHolder.et_message.setText("");
                buyerEvaluationLists.get(position).Content = "";
			}
		});
			
		return convertView;
	}

	class ViewHolder {
		ImageView iv_pic;
		TextView tv_name;
		EditText et_message;
		RadioGroup radio_group;
		RadioButton radio_good_comment;
		RadioButton radio_mid_comment;
		RadioButton radio_bad_comment;
		LinearLayout iv_clear;
	}

    /**
     * Returns the live list, not a copy, so the caller sees every rating and comment entered so
     * far.
     */
    public List<BuyerEvaluationList> getBuyerEvaluationLists() {
        return buyerEvaluationLists;
    }
}
