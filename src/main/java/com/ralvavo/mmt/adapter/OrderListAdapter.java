/*
 * Binds a list of OrderEntity records to order list rows, one row per order, and reuses inflated
 * rows through a ViewHolder kept in each row's tag. The merchantType given at construction picks
 * which party the name line shows: the shop when it equals the buyer type, the buyer when it
 * equals the seller type. The list is held by reference, so changes to it appear once the caller
 * notifies the adapter.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.pojo.OrderEntity;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.Utils;

public class OrderListAdapter extends BaseAdapter {
    protected List<OrderEntity> orders;
    protected int merchantType;

    public OrderListAdapter(Activity ctx, List<OrderEntity> orders, int merchantType) {
        this.orders = orders;
        this.merchantType = merchantType;
        this.ctx = ctx;
    }

    private Activity ctx;

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an order's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated and its child views looked up only once. Recycled rows take the
        // holder stored in their tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ctx.getLayoutInflater().inflate(R.layout.order_list_item, null, false);
            holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_order_time = (TextView) convertView.findViewById(R.id.tv_order_time);
            holder.tv_order_code = (TextView) convertView.findViewById(R.id.tv_order_code);
            holder.tv_total_price = (TextView) convertView.findViewById(R.id.tv_total_price);
            holder.tv_product_count = (TextView) convertView.findViewById(R.id.tv_product_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderEntity entity = orders.get(pos);
        // The picture is loaded from the order's URL through FinalBitmap on every bind, so a
        // recycled row shows the current order's image.
        FinalBitmap.create(ctx).display(holder.iv_pic, entity.ImageUrl);
        if (merchantType == EnumInterface.Merchant.BUYER.getData()) {
            holder.tv_name.setText(ctx.getString(R.string.store_label) + " " + entity.ShopName);
        } else if (merchantType == EnumInterface.Merchant.SELLER.getData()) {
            holder.tv_name.setText(ctx.getString(R.string.buyer_label) + " " + entity.BuyerName);
        }
        // A failure while parsing the time is only logged. The rest of the row is still filled,
        // and the time view keeps whatever text it already had.
        try {
            holder.tv_order_time.setText(Utils.parseTime(entity.OrderTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.tv_order_code.setText("" + entity.OrderCode);
        // The dollar string resource is placed directly before the price, which
        // Utils.getNumberFormat formats.
        holder.tv_total_price.setText(ctx.getString(R.string.dollar) + Utils.getNumberFormat().format(entity.Price));
        holder.tv_product_count.setText(entity.Quantity + "种商品");
        return convertView;
    }

    class ViewHolder {
        ImageView iv_pic;
        TextView tv_name;
        TextView tv_total_price, tv_product_count, tv_order_time, tv_order_code;
        View btn;
    }

}
