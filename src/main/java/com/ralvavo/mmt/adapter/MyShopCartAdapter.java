/*
 * Renders a shopping cart as one row per seller. Each row holds a store checkbox, edit/save/delete
 * buttons, and a vertical list of that seller's goods followed by a total-price footer. getView
 * binds the store-level controls to the MyShopCartActivity callbacks checkAll and
 * deleteShoppingCartItems, and picks which of the three buttons shows from the seller's optState.
 * addColumns then rebuilds the goods rows from scratch, sending goods checkbox changes through
 * checkItem and opening ProductDisplayActivity on a goods tap. State such as allCheck, optState
 * and itemCheck lives on the ShoppingCart entities and is read afresh on each bind.
 */
package com.ralvavo.mmt.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.pojo.ShoppingCart;
import com.ralvavo.mmt.shopcart.MyShopCartActivity;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.Utils;

public class MyShopCartAdapter extends BaseAdapter {

	protected List<ShoppingCart> shoppingCarts;

	private LayoutInflater inflater;
	
	private MyShopCartActivity ctx;

	public MyShopCartAdapter(MyShopCartActivity ctx, List<ShoppingCart> shoppingCarts) {
		this.shoppingCarts = shoppingCarts;
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return shoppingCarts.size();
	}

	@Override
	public Object getItem(int position) {
		return shoppingCarts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup viewGroup) {
		ViewHolder vh = null;

		if (view == null) {
			vh = new ViewHolder();

			view = inflater.inflate(R.layout.item_my_shopcart, null, false);
			vh.chk_shop_cart_store = (CheckBox) view.findViewById(R.id.chk_shop_cart_store);
			vh.btn_shop_cart_edit = (Button) view.findViewById(R.id.btn_shop_cart_edit);
			vh.btn_shop_cart_save = (Button) view.findViewById(R.id.btn_shop_cart_save);
			vh.btn_shop_cart_del = (Button) view.findViewById(R.id.btn_shop_cart_del);
			vh.tv_name = (TextView) view.findViewById(R.id.tv_name);
			vh.ll_add_goods = (LinearLayout) view.findViewById(R.id.ll_add_goods);
			view.setTag(vh);
		} else {

			vh = (ViewHolder) view.getTag();
		}
		final ShoppingCart entity = shoppingCarts.get(pos);
		if (entity != null && entity.Seller != null) {
			vh.tv_name.setText(entity.Seller.ShopName);

		}
		// An entry without a seller gets a blank row: listeners are cleared so the recycled
		// checkbox and delete button cannot act for a previous seller, and old goods rows are
		// removed.
		if (entity == null || entity.Seller == null) {
			vh.tv_name.setText("");
			vh.chk_shop_cart_store.setOnCheckedChangeListener(null);
			vh.btn_shop_cart_del.setOnClickListener(null);
			vh.ll_add_goods.removeAllViews();
			return view;
		}
		// The listener is detached before setChecked, so restoring the saved allCheck value does
		// not call checkAll as if the user had toggled it.
		vh.chk_shop_cart_store.setOnCheckedChangeListener(null);
		vh.chk_shop_cart_store.setChecked(entity.Seller.allCheck);
		vh.chk_shop_cart_store.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					ctx.checkAll(entity.Seller.SellerID, isChecked);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The delete action names the cart by the list position pos captured when the row was
		// bound.
		vh.btn_shop_cart_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoggerUtil.d("magic", "批量删除....");
				try {
					ctx.deleteShoppingCartItems(pos);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// A fully checked seller is forced into the DEL state, so the delete button shows instead
		// of edit or save.
		if(entity.Seller.allCheck){
			entity.Seller.optState=EnumInterface.ShopCartOptState.DEL.getData();
		}
		setOptView(vh,entity.Seller.optState);
		try {
			addColumns(pos, entity, vh);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return view;
	}

	private void setChangeData(ShoppingCart entity, ViewHolder vh) {
		if (!entity.Seller.allCheck && entity.Seller.optState == EnumInterface.ShopCartOptState.EDIT.getData()) {
			entity.Seller.optState = EnumInterface.ShopCartOptState.SAVE.getData();
		} else if (!entity.Seller.allCheck && entity.Seller.optState == EnumInterface.ShopCartOptState.SAVE.getData()) {
			entity.Seller.optState = EnumInterface.ShopCartOptState.EDIT.getData();
		}
		setOptView(vh,entity.Seller.optState);
	}

	/**
	 * Exactly one of edit, save and delete is made visible for the three known states; any other
	 * value leaves the buttons as they were.
	 */
	private void setOptView(ViewHolder vh,int optState) {
		if (optState == EnumInterface.ShopCartOptState.EDIT.getData()) {
			vh.btn_shop_cart_edit.setVisibility(View.VISIBLE);
			vh.btn_shop_cart_save.setVisibility(View.GONE);
			vh.btn_shop_cart_del.setVisibility(View.GONE);
		} else if (optState == EnumInterface.ShopCartOptState.SAVE.getData()) {
			vh.btn_shop_cart_save.setVisibility(View.VISIBLE);
			vh.btn_shop_cart_edit.setVisibility(View.GONE);
			vh.btn_shop_cart_del.setVisibility(View.GONE);
		} else if (optState == EnumInterface.ShopCartOptState.DEL.getData()) {
			vh.btn_shop_cart_del.setVisibility(View.VISIBLE);
			vh.btn_shop_cart_edit.setVisibility(View.GONE);
			vh.btn_shop_cart_save.setVisibility(View.GONE);			
		}
	}

	/**
	 * Clears the container first because the row may be recycled from another seller. It then adds
	 * one inflated view per goods item and, after the last, the footer.
	 */
	private void addColumns(final int pos, ShoppingCart sCart, final ViewHolder vh) throws Exception {
		LinearLayout ll_add_goods = vh.ll_add_goods;
		ll_add_goods.clearFocus();
		ll_add_goods.removeAllViews();
		if (sCart.ShoppingItems != null && sCart.ShoppingItems.size() != 0) {
			double totalUnitPrice = 0;
			int addBottomView = 0;
			for (final ShoppingCart.ShoppingItems goods : sCart.ShoppingItems) {
				View item_my_shopcart_goods = inflater.inflate(R.layout.item_my_shopcart_goods, null, false);
				final RelativeLayout layout8 = (RelativeLayout) item_my_shopcart_goods.findViewById(R.id.layout8);
				// Highlights the row while pressed and clears it on release or cancel; returning
				// false lets the click listener below still fire.
				layout8.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							layout8.setBackgroundResource(R.color.order_head_bg);
						} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							layout8.setBackgroundResource(0);
						}
						return false;
					}
				});
				layout8.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("productGUID", goods.SkuID_g);
						ctx.openActivity(ProductDisplayActivity.class, bundle);
					}
				});
				CheckBox chk_shop_cart_item = (CheckBox) item_my_shopcart_goods.findViewById(R.id.chk_shop_cart_item);
				chk_shop_cart_item.setVisibility(View.GONE);
				// Per-item checkboxes appear only in the EDIT or DEL state.
				if (sCart.Seller.optState == EnumInterface.ShopCartOptState.EDIT.getData() || sCart.Seller.optState == EnumInterface.ShopCartOptState.DEL.getData()) {
					chk_shop_cart_item.setVisibility(View.VISIBLE);
				}
				// The view was just inflated, so setChecked runs before any listener exists and
				// cannot trigger checkItem.
				chk_shop_cart_item.setChecked(goods.itemCheck);
				chk_shop_cart_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						try {							
							ctx.checkItem(isChecked, pos, goods.SkuID);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				ImageView iv_pic = (ImageView) item_my_shopcart_goods.findViewById(R.id.iv_pic);
				TextView tv_name = (TextView) item_my_shopcart_goods.findViewById(R.id.tv_name);
				TextView tv_price = (TextView) item_my_shopcart_goods.findViewById(R.id.tv_price);
				TextView tv_unit = (TextView) item_my_shopcart_goods.findViewById(R.id.tv_unit);
				TextView tv_quantity = (TextView) item_my_shopcart_goods.findViewById(R.id.tv_quantity);
				FinalBitmap.create(ctx).display(iv_pic, goods.ImageURL);
				tv_name.setText("" + goods.ProName);
				// Only prices that pass Utils.isCheck are shown and summed; one that fails to
				// parse is neither shown nor added. For example, 2.50 x 2 and 3.00 x 1 give a
				// total of 8.0.
				if (Utils.isCheck(goods.UnitPrice)) {
					try {
						tv_price.setText(ctx.getString(R.string.dollar)+Utils.getBigDecimal(Double.parseDouble(goods.UnitPrice)));
						totalUnitPrice += Double.parseDouble(goods.UnitPrice)*goods.Quantity;
					} catch (Exception e) {						
						e.printStackTrace();
					}
				}
				tv_unit.setText("" + goods.Unit);
				tv_quantity.setText(String.valueOf(goods.Quantity));
				ll_add_goods.addView(item_my_shopcart_goods);
				addBottomView += 1;
				// Called once per item with the running count; it appends the footer only when the
				// count reaches the list size, that is, after the last item, with the full total.
				addBottomToView(sCart.ShoppingItems, totalUnitPrice, addBottomView, ll_add_goods);
			}
		}
	}

	/**
	 * With 3 items this is called with counts 1, 2 and 3, and only the third call inflates
	 * item_shopcart_bottom.
	 */
	private void addBottomToView(List<ShoppingCart.ShoppingItems> shoppingItems, double totalUnitPrice, int addBottomView, LinearLayout ll_add_goods) {
		if (addBottomView == shoppingItems.size()) {
			View item_shopcart_bottom = inflater.inflate(R.layout.item_shopcart_bottom, null, false);
			TextView tv_total_price = (TextView) item_shopcart_bottom.findViewById(R.id.tv_total_price);
			Button btn_pay = (Button) item_shopcart_bottom.findViewById(R.id.btn_pay);
			btn_pay.setPadding(40, 0, 40, 0);
			try {
				tv_total_price.setText(ctx.getString(R.string.dollar)+Utils.getBigDecimal(totalUnitPrice));
			} catch (Exception e) {
				e.printStackTrace();
			}
			ll_add_goods.addView(item_shopcart_bottom);
		}
	}

	/**
	 * Views of a seller row, kept as its tag; ll_add_goods is refilled on every bind.
	 */
	class ViewHolder {
		CheckBox chk_shop_cart_store;
		Button btn_shop_cart_edit;
		Button btn_shop_cart_save;
		Button btn_shop_cart_del;
		TextView tv_name;
		LinearLayout ll_add_goods;
	}
}
