/*
 * Renders search-history, hot-search or suggestion keywords as numbered rows, with the SearchType
 * given at construction choosing the style. In hot-search mode the first three ranks get their own
 * badge and text colour. In suggestion mode the part of the key that matches the search activity's
 * current matchKey is highlighted. A touch listener highlights a row while it is pressed and
 * restores the mode's style on release. A click passes the item to the owning activity, which must
 * be a SearchActivity or a HerbsVarietyActivity for anything to happen.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.commodity.HerbsVarietyActivity;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.pojo.SearchHistory;
import com.ralvavo.mmt.search.SearchActivity;

import java.util.List;

public class SearchHistoryListAdapter extends BaseAdapter {

    private List<SearchHistory> historyLst;
    /**
     * This type stays fixed for the adapter's life. A null type is styled like a plain history
     * list.
     */
    private EnumInterface.SearchType nowType;
    private Activity ctx;

    public SearchHistoryListAdapter(Activity ctx, List<SearchHistory> source, EnumInterface.SearchType _searchType) {
        this.historyLst = source;
        this.nowType = _searchType;
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return historyLst != null ? historyLst.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return historyLst != null ? historyLst.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ctx.getLayoutInflater().inflate(R.layout.search_history_item, null, false);
            holder.txtHistoryItem = (TextView) convertView.findViewById(R.id.txtHistoryKey);
            holder.txtResultNum = (TextView) convertView.findViewById(R.id.txtResultNum);
            holder.layout2 = (RelativeLayout) convertView.findViewById(R.id.layout2);
            holder.iv_arrow_right = (ImageView) convertView.findViewById(R.id.iv_arrow_right);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final SearchHistory historyItem = historyLst.get(position);

        // The style is applied on every bind, so a recycled row drops the colours from its
        // previous position or from a pressed state.
        commonTextStyle(position, holder);

        //联想词项
        if ((nowType != null && nowType == EnumInterface.SearchType.SEARCH_MATCHKEY)) {
            String valueString = historyItem.Search_Key;
            String s = SearchActivity.instanceActivity == null ? "" : SearchActivity.instanceActivity.matchKey;
            // Only the first occurrence is highlighted. For the key ginseng tea and matchKey tea,
            // start is 8 and the text becomes ginseng <font color='#fe700a'>tea</font>.
            int start = valueString.indexOf(s);
            if (start > -1) {
                valueString = String.format(
                        "%s<font color='#fe700a'>%s</font>%s", valueString
                                .substring(0, start), s, valueString
                                .substring((start + s.length())));
            }


            holder.txtHistoryItem.setText(Html.fromHtml(valueString));

        } else {
            holder.txtHistoryItem.setText(historyItem.Search_Key);
        }

        // This final copy lets the anonymous listeners reach the holder.
        final ViewHolder holder1 = holder;
        // The listeners are set again on every bind and replace the ones from the row's previous
        // item, so they act on the current position and historyItem.
        holder.layout2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    holder1.iv_arrow_right.setBackgroundResource(R.drawable.white_arrow);
                    view.setBackgroundColor(ctx.getResources().getColor(R.color.order_head_bg));
                    holder1.txtHistoryItem.setTextColor(0xffffffff);
                    holder1.txtResultNum.setBackgroundResource(R.drawable.digitalnum_head_bg);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    holder1.iv_arrow_right.setBackgroundResource(R.drawable.gray_arrow);
                    view.setBackgroundResource(0);
                    // This restores the number badge and text colour that ACTION_DOWN overwrote.
                    // The arrow and background are reset just above.
                    commonTextStyle(position, holder1);
                }
                // Returning false leaves the event unconsumed, so the view still runs its own
                // click handling and the click listener below fires.
                return false;
            }
        });

        holder.layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any other activity type ignores the click.
                if (ctx instanceof SearchActivity)
                    ((SearchActivity) ctx).historyIemClick(historyItem);
                else if (ctx instanceof HerbsVarietyActivity) {
                    ((HerbsVarietyActivity) ctx).detailIemClick(historyItem);
                }
            }
        });

        return convertView;
    }

    /**
     * Rows are numbered from 1 by position. Only the hot-search type gets rank styling; every
     * other type uses the plain grey badge and grey text.
     */
    private void commonTextStyle(int position, ViewHolder holder) {
        // 热搜前3条的序号使用不同的背景和文字颜色
        int numIndex = position + 1;
        // 热搜
        if ((nowType != null && nowType == EnumInterface.SearchType.SEARCH_HOT)
           ) {
            holder.txtResultNum.setText(String.valueOf(numIndex));
            showTextStyle(holder, numIndex);
        } else {
            holder.txtResultNum
                    .setBackgroundResource(R.drawable.digitalnum_bg);
            holder.txtResultNum.setText(String.valueOf(numIndex));
            holder.txtHistoryItem.setTextColor(Color.rgb(85, 85, 85));
        }
    }

    private void showTextStyle(ViewHolder holder, int numIndex) {
        // Ranks 1, 2 and 3 get the first, second and third badges with red, orange and black text.
        // Rank 4 onwards falls back to the plain grey style.
        switch (numIndex) {
            case 1:
                holder.txtResultNum
                        .setBackgroundResource(R.drawable.first_bg);
                holder.txtHistoryItem.setTextColor(Color.rgb(255, 0, 0));
                break;
            case 2:
                holder.txtResultNum
                        .setBackgroundResource(R.drawable.second_bg);
                holder.txtHistoryItem.setTextColor(Color.rgb(243, 132, 0));
                break;
            case 3:
                holder.txtResultNum
                        .setBackgroundResource(R.drawable.three_bg);
                holder.txtHistoryItem.setTextColor(Color.rgb(0, 0, 0));
                break;
            default:
                holder.txtResultNum
                        .setBackgroundResource(R.drawable.digitalnum_bg);
                holder.txtHistoryItem.setTextColor(Color.rgb(85, 85, 85));
                break;
        }
    }

    class ViewHolder {
        TextView txtHistoryItem;
        TextView txtResultNum;
        RelativeLayout layout2;
        ImageView iv_arrow_right;
    }
}
