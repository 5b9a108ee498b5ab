/*
 * Lists favorite products with picture, name, price, unit and trade count. In delete mode each row
 * also gets a checkbox that reflects the item's isChecked flag. setDeleteMode switches the mode
 * and redraws at once. A change to an item's isChecked is shown only after the owner calls
 * notifyDataSetChanged, because the adapter does not watch its items.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.FavoriteProductDTO;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class ProductFavoriteAdapter extends BaseAdapter {
    private Activity ctx;
    private List<FavoriteProductDTO> mFavoriteProductDTOs;
    /**
     * getView reads this flag on each bind. It stays false until setDeleteMode(true) is called.
     */
    private boolean isDeleteMode = false;

    public ProductFavoriteAdapter(Activity ctx, List<FavoriteProductDTO> mFavoriteProductDTOs) {
        this.ctx = ctx;
        this.mFavoriteProductDTOs = mFavoriteProductDTOs;
    }

    public boolean isDeleteMode() {
        return isDeleteMode;
    }

    public void setDeleteMode(boolean isDeleteMode) {
        this.isDeleteMode = isDeleteMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFavoriteProductDTOs.size();
    }

    @Override
    public Object getItem(int position) {
        return mFavoriteProductDTOs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ctx.getLayoutInflater().inflate(R.layout.product_favorite_item, null, false);
            holder.check = (ImageView) convertView.findViewById(R.id.check);
            holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FavoriteProductDTO entity = mFavoriteProductDTOs.get(pos);
        // Both branches set the checkbox image, so a recycled row never carries a check mark from
        // another product. Outside delete mode the checkbox is hidden and reset to unchecked.
        if (isDeleteMode) {
            holder.check.setVisibility(View.VISIBLE);
            if (entity.isChecked) {
                holder.check.setImageResource(R.drawable.mmt_small_checkbox_check);
            } else {
                holder.check.setImageResource(R.drawable.mmt_small_checkbox_uncheck);
            }
        } else {
            holder.check.setVisibility(View.GONE);
            holder.check.setImageResource(R.drawable.mmt_small_checkbox_uncheck);
        }
        FinalBitmap.create(ctx).display(holder.iv_pic, entity.ImageUrl);
        // Appending an empty string turns a null name into the text null, instead of passing null
        // to setText.
        holder.tv_name.setText(entity.ProductSkuName + "");
        // The price is shown with two decimals followed by 元, so 12.5 becomes 12.50元. The decimal
        // separator follows the default locale.
        holder.tv_price.setText(String.format("%.2f元", entity.UnitPrice));
        holder.tv_unit.setText(entity.UnitName + "");
        // The trade count line appears only when TradeTotal is positive, so 3 gives 成交：3 笔.
        // Otherwise the text is set to empty, which clears whatever a recycled row showed.
        String s = entity.TradeTotal > 0 ? ("成交：" + entity.TradeTotal + " 笔") : "";
        holder.tv_count.setText(s);
        return convertView;
    }

    class ViewHolder {
        ImageView iv_pic, check;
        TextView tv_name, tv_price, tv_unit, tv_count;
    }
}
