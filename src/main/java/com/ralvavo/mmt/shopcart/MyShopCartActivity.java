/*
 * Shows the shopping cart as a pull-to-refresh list of carts grouped by seller, and lets the user
 * check items and delete them. Each network call runs on a plain background thread through dataReq
 * and reports back with onNext or onError, passing its request code as a string.
 * handleOtherMessage then branches on the code carried in msg.obj and updates views. The list
 * shoppingCarts is created once and handed to the adapter, so every later change edits it in place
 * and then notifies the adapter. A delete stores its seller row in delPos, and the success branch
 * reads it back to drop the deleted items locally instead of reloading the cart.
 */
package com.ralvavo.mmt.shopcart;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.MyShopCartAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.ShoppingCart;
import com.ralvavo.mmt.pojo.ShoppingCart.ShoppingItems;
import com.ralvavo.mmt.pojo.ShoppingCartListSC;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

/**
 * 类描述：购物车列表视图 
 */
public class MyShopCartActivity extends BaseActivity implements InitMethod{
	
	/** 购物车加载 **/
	private static final int SHOPCART_REQUEST=2001;
	/** 删除购物车加载 **/
	private static final int SHOPCART_DEL_REQUEST=2002;
	/** 删除商品实体类 **/
	private CommonEntity delCommonEntity;
	/** 删除商品所在位置 **/
	private int delPos;
	/** 适配器 **/
	private MyShopCartAdapter mMyShopCartAdapter;
	/** 显示标题 **/
	@ViewInject(id=R.id.title_tv,textId=R.string.my_shop_cart)
	private TextView title_tv;
	/** 购物列表 **/
	@ViewInject(id=R.id.lv_shopcart_list)
	private PullDownRefreshView lv;
	/** 加载 **/
	@ViewInject(id=R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	/** 服务器错误 **/
	@ViewInject(id=R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	/** 网络错误 **/
	@ViewInject(id=R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	/** 刷新按钮 **/
	@ViewInject(id=R.id.mmt_error_retrybtn,click="retryLoadDataClick")
	private Button mmt_error_retrybtn;
	/** 没有购物车 **/
	@ViewInject(id=R.id.no_shop_cart)
	private TextView no_shop_cart;
	/** 购物车返回实体 **/
	private ShoppingCartListSC mShoppingCartListSC;
	/** 购物车商品集合 **/
	private List<ShoppingCart> shoppingCarts;
	/** 正在处理购物车请求 **/
	private boolean runningShopCart=false;
	
	/**
	 * A pull-to-refresh gesture and the first load both go through loadStoreFavorite.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_shop_cart_activity);
		lv.setonRefreshListener(new PullDownRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadStoreFavorite();
			}
		});
		init();
	}
	/**
	 * Also called from onActivityResult after the login screen returns, so a fresh login reloads
	 * the cart.
	 */
	@Override
	public void init() {
		loadStoreFavorite();
	}
	
	
	//*******************************
	// 构造数据
	//*******************************
	/**
	 * 
	 * 方法名称：setNoNetStatus 
	 * 功	  能：代表没网络数据的时候刷新动作 
	 * 参	  数：
	 * 返 回 值：void
	 */
	private void setNoNetStatus(){
		// Only stops the pull spinner; the rows already shown stay as they are.
		lv.onRefreshComplete();
	}
	
	/**
	 * 
	 * 方法名称：loadStoreFavorite
	 * 功	  能：加载购物车列表 
	 * 参	  数：
	 * 返 回 值：void
	 */
	private void loadStoreFavorite(){
		// One list for the adapter's whole life: a refresh (lv.state 2) clears it when the reply comes.
		if(shoppingCarts==null)shoppingCarts=new ArrayList<ShoppingCart>();
		// The request is skipped only when there is no network and rows are already shown. With an
		// empty list the request is still tried, so that its failure can bring up the
		// network-error view.
		if(!NetworkUtil.isNetworkAvailable(this)&&shoppingCarts!=null&&shoppingCarts.size()>0){
			setNoNetStatus();
		}else{
			// Keeps a second load from starting while one is running. The flag is set inside the
			// thread and cleared in finally, so it goes back to false whether the call succeeds or
			// throws.
			if(!runningShopCart){
				// True when nothing is shown yet: the loading view replaces the empty-cart text.
				if(shoppingCarts!=null&&shoppingCarts.size()==0){
					setRetryView(mmt_data_loading,mmt_data_server_error, mmt_data_error, lv);
					no_shop_cart.setVisibility(View.GONE);
				}
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							runningShopCart=true;
							// The reply is kept in a field rather than passed along, because the
							// success branch of handleOtherMessage reads mShoppingCartListSC
							// later.
							mShoppingCartListSC=dataReq.getShoppingCartList();
							onNext(String.valueOf(SHOPCART_REQUEST));
						} catch (Exception e) {
							e.printStackTrace();
							onError(String.valueOf(SHOPCART_REQUEST));
						}finally{
							runningShopCart=false;
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * 
	 * 方法名称：retryLoadDataClick 
	 * 功	  能：点击刷新按钮 
	 * 参	  数：@param v
	 * 返 回 值：void
	 */
	public void retryLoadDataClick(View v){
		LoggerUtil.d("shopcart_log","点击刷新网络按钮事件....");
		// Swaps the error views back to the loading view before the request starts again.
		setRetryView(mmt_data_loading,mmt_data_server_error, mmt_data_error, lv);
		loadStoreFavorite();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 107 is the code passed to redirectUserStateForResult below. If getLoginState() is still
		// false on return the screen closes; otherwise the cart is loaded again.
		if(requestCode==107&&resultCode==107){
			if(!getLoginState()){
				finish();
				return;
			}else{
				init();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 4:
			// obj must be non-null, non-empty and pass Utils.isCheck before Integer.parseInt runs.
			// Any other obj skips the branch, and only the dialog dismissal at the end happens.
			if(msg.obj!=null&&!"".equals(msg.obj)&&Utils.isCheck(msg.obj.toString())){
				switch (Integer.parseInt(msg.obj.toString())) {
				case SHOPCART_REQUEST:
					LoggerUtil.d("shopcart_log","购物车请求失败,无法获取服务器数据....");
					// A failed load on an empty list shows the full network-error view; when rows
					// are already shown, only the refresh ends and the old cart stays visible.
					if(shoppingCarts.size()==0){
						setLoadNetErrorView(mmt_data_error, mmt_data_loading);
					}else{
						lv.onRefreshComplete();
					}
					break;
				case SHOPCART_DEL_REQUEST:
					ToastUtil.showToast(this,R.string.del_failed);
					break;
				default:
					break;
				}
			}
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			if(msg.obj!=null&&!"".equals(msg.obj)&&Utils.isCheck(msg.obj.toString())){
				switch (Integer.parseInt(msg.obj.toString())) {
				case SHOPCART_REQUEST:
					LoggerUtil.d("shopcart_log","购物车请求成功,有数据返回....");
					// The checks run in order. On success the rows are shown. On DATA_NO_LOGIN the
					// server message is shown and the login screen opens with code 107. For any
					// other server error only its message is shown. When there is no reply at all,
					// a generic error toast appears only if detectionUserState() returns true.
					if(mShoppingCartListSC!=null&&mShoppingCartListSC.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA){
						// The rows change here, on the UI thread the adapter reads them on. Old
						// carts are cleared only when lv.state is 2; otherwise the list is still
						// empty and the new carts are appended.
						if(lv.state==2){
							shoppingCarts.clear();
						}
						if(mShoppingCartListSC.Data!=null&&mShoppingCartListSC.Data.ShoppingCarts!=null){
							shoppingCarts.addAll(mShoppingCartListSC.Data.ShoppingCarts);
						}
						setLoadResultView(mmt_data_loading, lv);
						loadShopCartAdapter();
					}else
						if(mShoppingCartListSC!=null&&mShoppingCartListSC.ErrorCode==MUICode.DATA_NO_LOGIN){
							ToastUtil.showToast(this,mShoppingCartListSC.ErrorMessage);
							redirectUserStateForResult(107);
					}else
						if(mShoppingCartListSC!=null){
							ToastUtil.showToast(this,mShoppingCartListSC.ErrorMessage);
					}else
						if(detectionUserState()){
							ToastUtil.showToast(this,R.string.request_error);
					}
					break;
				case SHOPCART_DEL_REQUEST:
					// A missing reply and a non-success ErrorCode are handled the same way, as a
					// failed delete.
					if(delCommonEntity==null||delCommonEntity.ErrorCode!=MUICode.FLAG_UI_SUC_HASDATA){
						ToastUtil.showToast(this,R.string.del_failed);
						break;
					}
					LoggerUtil.d("shopcart_log","批量删除成功....");
					ToastUtil.showToast(this,R.string.del_success);
					try {
						//刷新购物车
						refreshShopCartList();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		default:
			break;
		}
		// Runs for every message, so the progress dialog opened by a delete is closed after both
		// success and failure.
		optDailogDismiss();
	}
	
	
	//*************************************
	// 加载购物车适配器
	//*************************************
	/**
	 * 
	 * 方法名称：loadShopCartAdapter 
	 * 功	  能：加载购物车适配器  
	 * 参	  数：
	 * 返 回 值：void
	 */
	private void loadShopCartAdapter(){
		LoggerUtil.d("shopcart_log","填充购物车适配器...");
		//刷新时验证购物车是否为空
		no_shop_cart.setVisibility(View.GONE);
		// When the list is empty the list view is hidden and the empty-cart text is shown in its
		// place.
		if(shoppingCarts!=null&&shoppingCarts.size()==0){
			lv.setVisibility(View.GONE);
			no_shop_cart.setVisibility(View.VISIBLE);
		}else{
			// The adapter is built once over the shared list. Later calls only notify it, because
			// every change edits that same list in place.
			if(mMyShopCartAdapter==null){
				mMyShopCartAdapter=new MyShopCartAdapter(this, shoppingCarts);
				lv.setAdapter(mMyShopCartAdapter);
			}else{
				mMyShopCartAdapter.notifyDataSetChanged();
			}
			lv.onRefreshComplete();
		}
	}
	
	//***************************************
	// 定义期望调用接口
	//***************************************
	/**
	 * 
	 * 方法名称：checkAll 
	 * 功	  能：全选商品 
	 * 参	  数：@param sellerId
	 * 参	  数：@param isChecked
	 * 参	  数：@throws Exception
	 * 返 回 值：void
	 */
	public void checkAll(int sellerId,boolean isChecked)throws Exception{
		// Only the first cart whose Seller.SellerID matches is changed: its seller flag and every
		// item flag are set. If no cart matches, nothing changes and the adapter is not notified.
		if(shoppingCarts!=null&&shoppingCarts.size()>0){
			for(ShoppingCart goods:shoppingCarts){
				if(goods.Seller!=null&&goods.Seller.SellerID==sellerId){
					goods.Seller.allCheck=isChecked;
					if(goods.ShoppingItems!=null&&goods.ShoppingItems.size()>0){
						for(ShoppingItems itemGoods:goods.ShoppingItems){
							itemGoods.itemCheck=isChecked;
						}
					}
					if(mMyShopCartAdapter!=null){
						mMyShopCartAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}
	}
	
	/**
	 * 
	 * 方法名称：checkItem 
	 * 功	  能：单选商品 
	 * 参	  数：@param isChecked
	 * 参	  数：@param pos
	 * 参	  数：@param skuId
	 * 参	  数：@throws Exception
	 * 返 回 值：void
	 */
	public void checkItem(boolean isChecked,int pos,int skuId)throws Exception{
		// pos is the index of the cart within shoppingCarts, and the counter i walks the list to
		// reach it. If pos is out of range nothing changes, but the adapter is still notified.
		if(shoppingCarts!=null&&shoppingCarts.size()>0){
			int i=0;
			for(ShoppingCart goods:shoppingCarts){
				if(i==pos){
					boolean found=false;
					for(ShoppingItems sItem:goods.ShoppingItems){
						if(sItem.SkuID==skuId){
							sItem.itemCheck=isChecked;
							found=true;
							break;
						}
					}
					//未找到对应商品时不更新店铺选中状态
					if(!found){
						break;
					}
					int itemCount=0;
					// The loop stops at the first unchecked item, so the seller is marked checked
					// only when every item is checked.
					for(ShoppingItems shopItem:goods.ShoppingItems){
						if(!shopItem.itemCheck){
							itemCount+=1;
							break;
						}
					}
					// Example: a cart holds item A checked and item B unchecked. Checking B leaves
					// no unchecked item, so itemCount stays 0 and the seller becomes checked.
					// Unchecking A instead sets the seller flag to false.
					if(itemCount!=0){
						goods.Seller.allCheck=false;
					}else{
						goods.Seller.allCheck=true;
					}
					break;
				}
				i++;
			}
			if(mMyShopCartAdapter!=null){
				mMyShopCartAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 
	 * 方法名称：deleteShoppingCartItems 
	 * 功	  能：删除购物车商品 
	 * 参	  数：
	 * 返 回 值：void
	 */
	public void deleteShoppingCartItems(int pos)throws Exception{
		// delPos is reset to 0 here and set to pos only when a delete request is actually sent.
		delPos=0;
		if(shoppingCarts!=null&&shoppingCarts.size()>0){
			int i=0;
			StringBuilder deleteItems=new StringBuilder();
			boolean temp=false;
			for(ShoppingCart shopItem:shoppingCarts){
				if(i==pos){
					// Collects the checked SkuIDs of the cart at pos, each followed by a comma.
					// For example, checked 11 and 15 build "11,15,", and the trailing comma is cut
					// below to give "11,15". If nothing is checked, no request is sent and no
					// dialog is shown.
					for(ShoppingItems sItems:shopItem.ShoppingItems){
						if(sItems.itemCheck){
							deleteItems.append(sItems.SkuID);
							deleteItems.append(",");
							temp=true;
						}
					}
					break;
				}
				i++;
			}
			if(temp){
				deleteItems.deleteCharAt(deleteItems.length()-1);
				deleteShoppingCartItems(pos,deleteItems);
			}
		}
	}
	
	/**
	 * Records which seller row is being deleted before the thread starts, so the success branch
	 * can find the same cart again.
	 */
	private void deleteShoppingCartItems(int pos,final StringBuilder deleteItems)throws Exception{
		delPos=pos;
		optDailogShow(getString(R.string.opt_loading), false);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The reply is kept in delCommonEntity for the success branch to check, in the
					// same way the load keeps mShoppingCartListSC.
					delCommonEntity=dataReq.deleteShoppingCartItems(deleteItems.toString());
					onNext(String.valueOf(SHOPCART_DEL_REQUEST));
				} catch (Exception e) {
					e.printStackTrace();
					onError(String.valueOf(SHOPCART_DEL_REQUEST));
				}
			}
		}).start();
	}
	
	/**
	 * 
	 * 方法名称：refreshShopCartList 
	 * 功	  能：刷新购物车列表 
	 * 参	  数：
	 * 返 回 值：void
	 */
	private void refreshShopCartList()throws Exception{
		// Removes locally the same checked items of cart delPos that were sent to the server, then
		// redraws. The items are first copied into a separate list and removed in a second pass,
		// so the item list is never changed while it is being iterated.
		if(shoppingCarts!=null&&shoppingCarts.size()>0){
			int i=0;
			List<ShoppingItems> shoppingItems=new ArrayList<ShoppingItems>();
			for(ShoppingCart shopItem:shoppingCarts){
				if(i==delPos){
					for(ShoppingItems sItems:shopItem.ShoppingItems){
						if(sItems.itemCheck){
							shoppingItems.add(sItems);
						}
					}
					break;
				}
				i++;
			}
			if(shoppingItems.size()>0){
				for(ShoppingItems delItems:shoppingItems){
					i=0;
					for(ShoppingCart shopItem:shoppingCarts){
						if(i==delPos){
							shopItem.ShoppingItems.remove(delItems);
							break;
						}
						i++;
					}
				}
				i=0;
				//查询购物车空库存
				for(ShoppingCart shopItem:shoppingCarts){
					if(i==delPos){
						if(shopItem.ShoppingItems.size()==0){
							shoppingCarts.remove(shopItem);
						}
						break;
					}
					i++;
				}
				// When the last cart was removed, this call shows the empty-cart text instead of
				// the list.
				loadShopCartAdapter();
			}
		}
	}
}
