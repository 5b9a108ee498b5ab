/*
 * Shows one product's detail page, loaded by the GUID in the launching Intent, with actions for
 * favoriting, adding to the cart, buying, calling or chatting with the seller, and opening
 * sub-pages. onResume starts a background fetch of the detail. Each worker thread stores its
 * result in a field and then reports a tag or code through onNext or onError; the cart-count
 * thread reports only on success. handleOtherMessage dispatches on msg.what and on the tag in
 * msg.obj to fill views, switch the favorite button, show toasts or redirect to login.
 * productDetailCS is the shared state: null means nothing is loaded, and the handlers that need
 * the product skip or toast while it is null. Boolean flags stop each kind of request from
 * starting twice, and a login redirect with request code 107 returns through onActivityResult,
 * which reloads the detail.
 */
package com.ralvavo.mmt.commodity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.ViewPagerAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.view.BaseIndicator;
import com.ralvavo.mmt.common.view.BounceScrollView;
import com.ralvavo.mmt.im.ImChattingActivity;
import com.ralvavo.mmt.personal.MyFavoriteActivity;
import com.ralvavo.mmt.pojo.AddProductFavoriteSC;
import com.ralvavo.mmt.pojo.FavoriteCountSC;
import com.ralvavo.mmt.pojo.ImContractsEntity;
import com.ralvavo.mmt.pojo.ImGetIMuidCS;
import com.ralvavo.mmt.pojo.ProductDetailCS;
import com.ralvavo.mmt.pojo.ProductPictureDTO;
import com.ralvavo.mmt.pojo.ProductSKUDTO;
import com.ralvavo.mmt.pojo.UpdateShoppingCartItemSC;
import com.ralvavo.mmt.pojo.UserData;
import com.ralvavo.mmt.shopcart.MyShopCartActivity;
import com.ralvavo.mmt.store.MyStoreActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

/**
 * 商品展示
 */
public class ProductDisplayActivity extends BaseActivity implements InitMethod,
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private static final String TAG = ProductDisplayActivity.class
			.getSimpleName();
	/**
	 * 商品详情请求标志
	 */
	private static final String DISPLAY_REQUEST = "display";
	/**
	 * Tag posted after the shop's IM account lookup; handleOtherMessage compares msg.obj to it to
	 * build the chat contact.
	 */
	private static final String IM_REQUEST = "im";
	/**
	 * 添加、取消收藏商品标志
	 */
	private static final String ADD_PRODUCT_FAVORITE = "AddProductFavorite";
	/**
	 * The add-favorite thread reports with this tag, so handleOtherMessage treats it as the adding
	 * result, while ADD_PRODUCT_FAVORITE tags the removal thread; collectionClick and
	 * handleOtherMessage must keep the same pairing.
	 */
	private static final String REMOVE_PRODUCT_FAVORITE = "RemoveProductFavorite";

	/**
	 * Passed as String.valueOf, so msg.obj carries the text "1001" and both the success and
	 * failure branches match it by string equality.
	 */
	private static final int ADD_SHOPPING_CART = 1001;
	/**
	 * 获取购物车数量
	 */
	private static final int REQ_SHOP_CART_COUNT = 2001;
	/**
	 * Read from the "productGUID" extra; when it is null or empty, onResume never requests the
	 * detail.
	 */
	private String productGUID;
	@ViewInject(id = R.id.img_view_pager)
	private ViewPager img_view_pager;
	/**
	 * One ImageView per product picture, cleared and rebuilt by initImgViews on each successful
	 * load.
	 */
	private List<View> imgViews = new ArrayList<View>();
	private ViewPagerAdapter vPagerAdapter;
	@ViewInject(id = R.id.txtProductName)
	private TextView txtProductName;
	@ViewInject(id = R.id.txtPruductCateName)
	private TextView txtPruductCateName;
	@ViewInject(id = R.id.txtSellerName)
	private TextView txtSellerName;
	@ViewInject(id = R.id.txtProductPrice)
	private TextView txtProductPrice;
	@ViewInject(id = R.id.txtProductSpec)
	private TextView txtProductSpec;
	@ViewInject(id = R.id.txtTradeRecord)
	private TextView txtTradeRecord;
	@ViewInject(id = R.id.txtProductAreafrom)
	private TextView txtProductAreafrom;
	@ViewInject(id = R.id.txtScore)
	private TextView txtScore;
	@ViewInject(id = R.id.txtMinLimit)
	private TextView txtMinLimit;
	@ViewInject(id = R.id.txtCommentCount)
	private TextView txtCommentCount;
	@ViewInject(id = R.id.bottomBar)
	private View bottomBar;
	@ViewInject(id = R.id.contactLayout)
	private View contactLayout;
	@ViewInject(id = R.id.btnBuy)
	private View btnBuy;
	/**
	 * IM联系人实体
	 */
	private ImContractsEntity contactItem;
	@ViewInject(id = R.id.detailLayout)
	private BounceScrollView detailLayout;
	private UserData userData;

	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	@ViewInject(id = R.id.mmt_error_retrybtn, click = "retryLoadDataClick")
	private Button mmt_error_retrybtn;

	/**
	 * Starts INVISIBLE and is shown once a detail loads; collectionClick is bound to it through
	 * the annotation.
	 */
	@ViewInject(id = R.id.right_btn, click = "collectionClick", visibility = View.INVISIBLE)
	private LinearLayout right_btn;
	@ViewInject(id = R.id.favorite_progressbar)
	private RelativeLayout favorite_progressbar;
	@ViewInject(id = R.id.iv_common_right)
	private ImageView iv_common_right;
	@ViewInject(id = R.id.tv_common_title)
	private TextView tv_common_title;
	@ViewInject(id = R.id.indicator)
	private BaseIndicator indicator;

	/**
	 * Last detail response. Null means not loaded yet or cleared after a login or error result,
	 * and onResume requests the detail again whenever it is null.
	 */
	private ProductDetailCS productDetailCS;

	/**
	 * Set before the IM lookup thread starts and cleared in its finally block, so a second lookup
	 * is not started meanwhile.
	 */
	private boolean isRequseting = false;
	@ViewInject(id = R.id.title_tv, textId = R.string.product_display)
	private TextView title_tv;

	/**
	 * 标识是否正在执行收藏相关的异步请求
	 */
	private boolean running = false;

	/**
	 * Set inside the add-to-cart thread and cleared in its finally block; updateShoppingCartItem
	 * skips new requests while it is true.
	 */
	private boolean runningShopCart = false;

	/**
	 * 立即购买数量
	 */
	private int quantity = 1;

	/**
	 * 标识是否正在获取购物车总商品数量
	 */
	private boolean runningShopCartCount = false;
	/**
	 * 购物车总商品数量
	 */
	@ViewInject(id = R.id.tv_shop_cart_count, visibility = View.GONE)
	private TextView tv_shop_cart_count;
	/**
	 * 获取收藏商品数量
	 */
	private FavoriteCountSC mFavoriteCount;

	/**
	 * Result of the last favorite add or remove call; handleOtherMessage reads its ErrorCode and,
	 * for adding, the favorite counts in Data.
	 */
	private AddProductFavoriteSC productFavorite;

	/**
	 * Result of the IM account lookup; it keeps its previous value, null the first time, when the
	 * call throws.
	 */
	private ImGetIMuidCS imuidCs;
	/**
	 * 商品单位
	 */
	@ViewInject(id = R.id.tv_unit, visibility = View.GONE)
	private TextView tv_unit;
	@ViewInject(id = R.id.iv_dpartnar, visibility = View.GONE)
	private ImageView iv_dpartnar;
	@ViewInject(id = R.id.iv_delivery, visibility = View.GONE)
	private ImageView iv_delivery;
	/**
	 * 联系方式
	 */
	@ViewInject(id = R.id.tv_mobile)
	private TextView tv_mobile;
	/**
	 * 商家认证
	 */
	@ViewInject(id = R.id.iv_shop_integrity, visibility = View.GONE)
	private ImageView iv_shop_integrity;
	
	/**
	 * Starts hidden; the own-product branch in handleOtherMessage sets it GONE again.
	 */
	@ViewInject(id = R.id.layout8, visibility = View.GONE)
	private LinearLayout layout8;

	/**
	 * 添加购物车的返回结果
	 */
	private UpdateShoppingCartItemSC mUpdateShoppingCartItemSC;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_display);
		// With no Intent, productGUID stays null and onResume loads nothing.
		Intent it = getIntent();
		if (it != null) {
			productGUID = it.getStringExtra("productGUID");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sizes the image pager to two thirds of screenWidth, e.g. 1080 gives 1080 * 2 / 3 = 720;
		// integer division truncates, so 1000 gives 666. It changes the existing LayoutParams
		// object on every resume.
		FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) img_view_pager
				.getLayoutParams();
		para.height = screenWidth * 2 / 3;
		// Loads only when nothing is held, so returning from a sub-page does not refetch; after a
		// result clears productDetailCS, the next resume tries again.
		if (productDetailCS == null && !TextUtils.isEmpty(productGUID))
			getProductDetail();
	}

	/**
	 * 获取商品详情
	 */
	private void getProductDetail() {
		/**
		 * 设置下加载数据遮罩
		 */
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error,
				detailLayout);

		// The request runs off the UI thread and stores the response in productDetailCS before
		// onNext posts the DISPLAY_REQUEST tag, so handleOtherMessage reads the field rather than
		// the message. An exception is reported through onError() with no tag.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					productDetailCS = dataReq.getProductDetail(productGUID);
					onNext(
							MUICode.FLAG_UI_SUC_HASDATA,
							DISPLAY_REQUEST);
				} catch (Exception e) {
					onError();
				}
			}
		}).start();

		// The cart count is fetched alongside the detail, but only for a logged-in user.
		if (getLoginState()) {
			getShopCartCount();
		}
	}

	/**
	 * 进入该商家的店铺
	 * 
	 * @param v
	 */
	public void onVisitShop(View v) {
		// Opens the seller's store keyed by PerID_g; a missing Data or ShopInfo shows a toast
		// instead.
		if (productDetailCS != null && productDetailCS.Data != null
				&& productDetailCS.Data.ShopInfo != null) {
			Bundle bundle = new Bundle();
			bundle.putString("perid_g",
					productDetailCS.Data.ShopInfo.PerID_g);
			openActivity(MyStoreActivity.class, bundle);
		} else {
			ToastUtil.showToast(this, "商家信息异常");
		}
	}

	/**
	 * 立即购买
	 * 
	 * @param v
	 */
	public void onBuy(View v) {
		// Forwards the SKUs, unit name, shop, product name, pictures and payment options as Bundle
		// extras to ProductBuyActivity; nothing happens before the detail has loaded.
		if (productDetailCS != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("SkuItems",
					productDetailCS.Data.SkuItems);
			bundle.putString("UnitName",productDetailCS.Data.UnitName);
			bundle.putParcelable("ShopInfo", productDetailCS.Data.ShopInfo);
			bundle.putString("ProName", productDetailCS.Data.ProName);
			bundle.putParcelableArrayList("Pictures",
					productDetailCS.Data.Pictures);
			bundle.putParcelableArrayList("PayWay",
					productDetailCS.Data.PayWayList);
			openActivity(ProductBuyActivity.class, bundle);
		}
	}

	/**
	 * 添加到购物车
	 */
	public void onShopCart(View v) {
		// detectionUserState gates the cart action on login; the request uses the product's SkuID
		// together with quantity.
		if (detectionUserState()) {
			if (productDetailCS != null && productDetailCS.Data != null) {
				updateShoppingCartItem(productDetailCS.Data.SkuID);
			}
		}
	}

	/**
	 * 将商品添加到购物车
	 * 
	 * @param skuID
	 */
	private void updateShoppingCartItem(final int skuID) {
		// Does nothing when offline or while another add-to-cart is in flight; the progress dialog
		// shown here is closed at the end of handleOtherMessage.
		if (NetworkUtil.isNetworkAvailable(this) && !runningShopCart) {
			optDailogShow(getString(R.string.opt_loading), false);
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						runningShopCart = true;
						// quantity is 1 until a loaded detail replaces it with the cheapest valid
						// SKU's RangeLimit1.
						mUpdateShoppingCartItemSC = dataReq.updateShoppingCartItem(quantity, skuID);
						onNext(String.valueOf(ADD_SHOPPING_CART));
					} catch (Exception e) {
						e.printStackTrace();
						// The failure carries the same "1001" tag, so handleOtherMessage can show
						// the add-to-cart failure toast rather than the page error view.
						onError(String.valueOf(ADD_SHOPPING_CART));
					}finally{
						runningShopCart = false;
					}
				}
			}).start();
		}
	}

	/**
	 * im联系
	 * 
	 * @param v
	 */
	public void onImClick(View v) {
		if (detectionUserState()) {
			imContacting();
		}
	}

	/**
	 * 手机联系商家
	 * 
	 * @param v
	 */
	public void onCall(View v) {
		if (productDetailCS != null && productDetailCS.Data.ShopInfo != null) {
			// MFlagID is a bit set, and the shop counts as third-party only when every bit of
			// DPARTNAR's value is set, e.g. a flag of 4 with MFlagID 6 gives 6 & 4 = 4.
			// Third-party shops are dialed on ThirdpartnarPhoneNumber and others on Mobile; an
			// empty number shows a toast instead.
			if ((EnumInterface.ShopType.DPARTNAR.getData() & productDetailCS.Data.ShopInfo.MFlagID) == EnumInterface.ShopType.DPARTNAR.getData()) {
				// 第三方商家
				if (TextUtils.isEmpty(productDetailCS.Data.ShopInfo.ThirdpartnarPhoneNumber)) {
					ToastUtil.showToast(this, getString(R.string.dpartnar_mobile_is_not_null));
				} else {
					Utils.invokePhone(this, productDetailCS.Data.ShopInfo.ThirdpartnarPhoneNumber);
				}
			}else {
				if (TextUtils.isEmpty(productDetailCS.Data.ShopInfo.Mobile)) {
					ToastUtil.showToast(this, getString(R.string.contact_mobile_is_not_null));
				} else {
					Utils.invokePhone(this, productDetailCS.Data.ShopInfo.Mobile);
				}
			}
		}
	}

	/**
	 * 商品详情
	 * 
	 * @param v
	 */
	public void onDetail(View v) {
		// Passes Introduce to PublishShowDetailActivity with the product-detail title string.
		if (productDetailCS != null) {
			Bundle pBundle = new Bundle();
			pBundle.putString("introduce", productDetailCS.Data.Introduce);
			pBundle.putString("title", getString(R.string.product_detail));
			openActivity(PublishShowDetailActivity.class, pBundle);
		}
	}

	/**
	 * 商品成交记录
	 * 
	 * @param v
	 */
	public void onRecord(View v) {
		// Trade records, like comments below, are keyed by ProductId, not by GUID or SkuID.
		if (productDetailCS != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("productId", productDetailCS.Data.ProductId);
			openActivity(ProductTradeRecordActivity.class, bundle);
		}
	}

	public void onComment(View v) {
		if (productDetailCS != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("productId", productDetailCS.Data.ProductId);
			openActivity(ProductCommentActivity.class, bundle);
		}
	}

	/**
	 * Builds one page per picture, each with a placeholder background and FinalBitmap loading the
	 * picture URL, then sets a fresh adapter and an indicator with one dot per picture. An empty
	 * list gives zero pages and dots, and a null list leaves earlier pages untouched.
	 */
	private void initImgViews() {
		if (productDetailCS != null && productDetailCS.Data != null
				&& productDetailCS.Data.Pictures != null) {
			// a reload (back from login) starts the pages and dots again
			imgViews.clear();
			indicator.removeAllViews();
			for (ProductPictureDTO item : productDetailCS.Data.Pictures) {
				ImageView img = new ImageView(this);
				img.setBackgroundResource(R.drawable.mmt_large_nopic);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				FinalBitmap.create(this).display(img, item.Picture);
				// All images share this activity as click listener, so onClick uses the pager's
				// current item instead of the tapped view.
				img.setOnClickListener(this);
				imgViews.add(img);
			}
			vPagerAdapter = new ViewPagerAdapter(imgViews);
			img_view_pager.setAdapter(vPagerAdapter);
			img_view_pager.setOnPageChangeListener(this);
			indicator.setIndicatorCount(
					productDetailCS.Data.Pictures.size(),
					getResources().getDrawable(R.drawable.barcode_btn_sel),
					getResources().getDrawable(R.drawable.barcode_btn_nor));
		}
	}

	/**
	 * Opens ProductImagesActivity at the pager's current index with the full picture list.
	 */
	@Override
	public void onClick(View v) {
		if (productDetailCS != null) {
			int pos = img_view_pager.getCurrentItem();
			Bundle bundle = new Bundle();
			bundle.putInt("position", pos);
			bundle.putParcelableArrayList("Pictures",
					productDetailCS.Data.Pictures);
			openActivity(ProductImagesActivity.class, bundle);
		}
	}

	public void retryLoadDataClick(View v) {
		getProductDetail();
	}

	/**
	 * 顶部收藏button执行位置
	 */
	private void setTopRightLoading() {
		// Hiding the favorite button behind its spinner keeps it from being tapped again while a
		// favorite request runs.
		favorite_progressbar.setVisibility(View.VISIBLE);
		right_btn.setVisibility(View.INVISIBLE);
	}

	/**
	 * 请求执行完成
	 */
	private void setTopRightFinish() {
		favorite_progressbar.setVisibility(View.INVISIBLE);
		right_btn.setVisibility(View.VISIBLE);
	}

	/**
	 * 取消或者添加收藏
	 * 
	 * @param v
	 */
	public void collectionClick(View v) {
		// The action follows the pair (CanFavorite, IsFavorite): false/true removes, true/false
		// adds, and any other combination does nothing. running is set before the thread starts
		// and cleared in its finally block, so a second tap in between returns early.
		if (running || productDetailCS == null)
			return;
		if (!NetworkUtil.isNetworkAvailable(this) || !detectionUserState())
			return;
		if (!productDetailCS.Data.CanFavorite
				&& productDetailCS.Data.IsFavorite) {
			// 取消收藏
			running = true;
			setTopRightLoading();
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Removal reports ADD_PRODUCT_FAVORITE, which handleOtherMessage handles
						// as a removal result.
						productFavorite = dataReq.removeProductFavorite(
								productDetailCS.Data.SkuID);
						onNext(ADD_PRODUCT_FAVORITE);
					} catch (Exception e) {
						onError(ADD_PRODUCT_FAVORITE);
						e.printStackTrace();
					}finally{
						running = false;
					}
				}
			}).start();
		} else if (productDetailCS.Data.CanFavorite
				&& !productDetailCS.Data.IsFavorite) {
			// 收藏
			running = true;
			setTopRightLoading();
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Adding reports REMOVE_PRODUCT_FAVORITE, which handleOtherMessage handles
						// as the add result.
						productFavorite = dataReq.addProductFavorite(productDetailCS.Data.SkuID);
						onNext(REMOVE_PRODUCT_FAVORITE);
					} catch (Exception e) {
						onError(REMOVE_PRODUCT_FAVORITE);
						e.printStackTrace();
					}finally{
						running = false;
					}
				}
			}).start();
		}
	}

	/**
	 * Handles only the login round trip started by redirectUserStateForResult(107), and both codes
	 * must be 107; the detail reloads only if the user is now logged in, which refreshes the
	 * favorite state and the cart count.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 登录返回
		if (requestCode == 107
				&& resultCode == 107) {
			if (getLoginState()) {
				getProductDetail();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps the dot indicator on the visible picture.
		indicator.setSelectIndex(arg0);
	}

	/**
	 * Dispatches first on msg.what and then on the tag string in msg.obj. Results come from the
	 * fields the worker threads set, not from the message.
	 */
	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		// Failure case: the tag picks a favorite or cart failure toast, and any other tag,
		// including none, replaces the loading mask with the network-error view.
		case 4:// 请求出错
			setTopRightFinish();
			if (msg.obj != null && msg.obj.toString().equals(ADD_PRODUCT_FAVORITE)) {//取消收藏
				ToastUtil.showToast(this,
						R.string.cancel_goods_failed);
			} else if (msg.obj != null && msg.obj.toString().equals(REMOVE_PRODUCT_FAVORITE)) {//收藏
				ToastUtil.showToast(this,
						R.string.favorite_goods_failed);
			} else if (msg.obj != null && msg.obj.toString().equals(String.valueOf(ADD_SHOPPING_CART))) {//添加购物车
				ToastUtil.showToast(this,
						R.string.add_shop_cart_failed);
			} else {
				setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			}
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:// 请求成功
			if (msg.obj != null && msg.obj.toString().equals(DISPLAY_REQUEST)) {
				// An ErrorCode equal to FLAG_UI_SUC_HASDATA marks a usable response. The
				// server-error path keeps productDetailCS and shows the retry view, while the
				// login and other-error paths clear it so a later resume fetches again.
				if (productDetailCS != null && productDetailCS.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					right_btn.setVisibility(View.VISIBLE);
					setLoadResultView(mmt_data_loading, detailLayout);
					txtProductName.setText(productDetailCS.Data.ProName);
					txtPruductCateName.setText(productDetailCS.Data.Brand);
					txtProductSpec.setText(productDetailCS.Data.Spec);
					txtProductAreafrom.setText(productDetailCS.Data.AreaFrom);

					// A count of zero or less hides the line, e.g. TradeTotal 12 shows the record
					// text with 12 filled in.
					if (productDetailCS.Data.TradeTotal > 0) {
						txtTradeRecord.setText(String.format(
								"(已经累计成交%s单)", productDetailCS.Data.TradeTotal));
					} else {
						txtTradeRecord.setVisibility(View.GONE);
					}
					if (productDetailCS.Data.CommentsTotal > 0) {
						txtCommentCount.setText(String.format(
								"(%s人已评价)",
								productDetailCS.Data.CommentsTotal));
					} else {
						txtCommentCount.setVisibility(View.GONE);
					}
					// Stock, minimum order and price come from getMinValidPriceSKU. When no SKU
					// qualifies, minPrice stays 0, and a price of exactly 0 disables buying and
					// shows the off-shelf text. With a null or empty SkuItems the block is skipped
					// and these views keep their layout defaults.
					if (productDetailCS.Data.SkuItems != null
							&& productDetailCS.Data.SkuItems.size() > 0) {
						ProductSKUDTO minSku = productDetailCS.Data.getMinValidPriceSKU();
						double minPrice = 0;
						if (minSku != null) {
							txtScore.setText(Utils
									.formatUnitCount(minSku.UnitsInStock)
									+ productDetailCS.Data.UnitName);
							// RangeLimit1 becomes quantity, shown as the minimum sale amount and
							// reused by add-to-cart.
							quantity = minSku.RangeLimit1;
							txtMinLimit.setText("("+Utils.formatUnitCount(quantity)
									+ productDetailCS.Data.UnitName+ "起售)");
							minPrice = minSku.getSkuMinPrice();
						}
						if (minPrice == 0) {
							btnBuy.setEnabled(false);
							txtProductPrice.setText("商品已下架或过期");
							tv_unit.setVisibility(View.GONE);
						}else {
							tv_unit.setVisibility(View.VISIBLE);
							// Two decimals, e.g. 12.5 becomes "￥12.50", followed by the unit label
							// built from UnitName.
							txtProductPrice.setText(String.format("￥%.2f",
									minPrice));
							tv_unit.setText("元/" + productDetailCS.Data.UnitName);
						}
					}
					txtSellerName.setText(productDetailCS.Data.ShopInfo.ShopName);
					// The same all-bits test on MFlagID decides the integrity, third-party and
					// delivery badges.
					if ((EnumInterface.ShopType.INTEGRITY.getData() & productDetailCS.Data.ShopInfo.MFlagID) == EnumInterface.ShopType.INTEGRITY.getData()) {
						iv_shop_integrity.setVisibility(View.VISIBLE);
					}else {
						iv_shop_integrity.setVisibility(View.GONE);
					}
					if ((EnumInterface.ShopType.DPARTNAR.getData() & productDetailCS.Data.ShopInfo.MFlagID) == EnumInterface.ShopType.DPARTNAR.getData()) {
						iv_dpartnar.setVisibility(View.VISIBLE);
						// Html.fromHtml renders the mobile_format resource filled with the
						// third-party number and extension, each replaced by an empty string when
						// empty.
						tv_mobile.setText(Html.fromHtml(String.format(getString(R.string.mobile_format), TextUtils.isEmpty(productDetailCS.Data.ShopInfo.ThirdpartnarPhoneNumber)?"":productDetailCS.Data.ShopInfo.ThirdpartnarPhoneNumber,TextUtils.isEmpty(productDetailCS.Data.ShopInfo.ThirdpartnarPhoneNumberExtensionNumber)?"":productDetailCS.Data.ShopInfo.ThirdpartnarPhoneNumberExtensionNumber)));
					}else {
						iv_dpartnar.setVisibility(View.GONE);
						tv_mobile.setText(TextUtils.isEmpty(productDetailCS.Data.ShopInfo.Mobile)?"":productDetailCS.Data.ShopInfo.Mobile);
					}
					if ((EnumInterface.ShopType.DELIVERY.getData() & productDetailCS.Data.ShopInfo.MFlagID) == EnumInterface.ShopType.DELIVERY.getData()) {
						iv_delivery.setVisibility(View.VISIBLE);
					}else {
						iv_delivery.setVisibility(View.GONE);
					}
					bottomBar.setVisibility(View.VISIBLE);
					userData = StoreViewDatas.getUserData(this);
					// When the logged-in user's UserId equals the shop's PerID, the product is the
					// user's own: contact, favorite and bottom bar are hidden and the scroll
					// view's padding is removed.
					if (userData != null
							&& userData.UserId == productDetailCS.Data.ShopInfo.PerID) {
						contactLayout.setVisibility(View.GONE);// 该商品是自己的
						right_btn.setVisibility(View.GONE);//收藏按钮
						layout8.setVisibility(View.GONE);
						bottomBar.setVisibility(View.GONE);
						detailLayout.setPadding(0, 0, 0, 0);
					}
					
					// Only an activated user sees the cancel-favorite look; otherwise the button
					// keeps its layout default even when IsFavorite is true.
					if (userData != null && userData.activate) {
						if (!productDetailCS.Data.CanFavorite
								&& productDetailCS.Data.IsFavorite) {
							iv_common_right.setBackgroundResource(R.drawable.cancel_collection);
							tv_common_title.setText(getString(R.string.cancel_favorite));
						}
					}
					// Pictures are built last, after the text and badges.
					initImgViews();
				} else if (productDetailCS != null && productDetailCS.ErrorCode == MUICode.DATA_SERVER_ERROR) {
					setLoadErrorView(mmt_data_loading, mmt_data_server_error,
							detailLayout);
					bottomBar.setVisibility(View.GONE);
				} else if (productDetailCS != null && productDetailCS.ErrorCode == MUICode.DATA_NO_LOGIN) {// 非法用户
					ToastUtil.showToast(this,
							productDetailCS.ErrorMessage);
					// Request code 107 ties this redirect to onActivityResult, which reloads the
					// detail after login.
					redirectUserStateForResult(107);
					productDetailCS = null;
				} else if (productDetailCS != null) {
					bottomBar.setVisibility(View.GONE);
					ToastUtil.showToast(this,
							productDetailCS.ErrorMessage);
					productDetailCS = null;
				} else if (detectionUserState()) {//出错
					ToastUtil.showToast(this,
							R.string.request_error);
					productDetailCS = null;
				}
			}else if (msg.obj != null && msg.obj.toString().equals(IM_REQUEST)) {//IM
				// The chat opens only on success, and the contact is kept in contactItem so later
				// taps go straight to the chat without a lookup.
				if (imuidCs != null && imuidCs.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					contactItem = new ImContractsEntity();
					contactItem.IMUID = imuidCs.Data.IMUID;
					contactItem.DispalayName = productDetailCS.Data.ShopInfo
							.ShopName;

					goIMContact(contactItem);
				} else if (imuidCs != null && imuidCs.ErrorCode == MUICode.DATA_NO_LOGIN) {// 非法用户
					ToastUtil.showToast(this,
							imuidCs.ErrorMessage);
					redirectUserStateForResult(107);
				} else if (imuidCs != null) {
					ToastUtil.showToast(this,
							imuidCs.ErrorMessage);
				} else if (detectionUserState()) {
					ToastUtil.showToast(this,R.string.request_error);
				}
				// Dismissed here and again at the end of the method.
				optDailogDismiss();
			} else if (msg.obj != null
					&& msg.obj.toString().equals(ADD_PRODUCT_FAVORITE)) {
				setTopRightFinish();
				if (productFavorite != null
						&& productDetailCS.Data != null
						&& productFavorite.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					ToastUtil.showToast(this,
							R.string.cancel_goods_success);
					iv_common_right
							.setBackgroundResource(R.drawable.add_collection);
					tv_common_title
							.setText(getString(R.string.add_favorite));
					// The local flags switch to the not-favorited state, so the next tap adds
					// again and back() returns the SkuID.
					productDetailCS.Data.CanFavorite = true;
					productDetailCS.Data.IsFavorite = false;
				} else if (productFavorite != null
						&& productFavorite.ErrorCode == MUICode.DATA_NO_LOGIN) {// 非法用户
					ToastUtil.showToast(this,
							productFavorite.ErrorMessage);
					redirectUserStateForResult(107);
				} else if (productFavorite != null) {
					ToastUtil.showToast(this,
									R.string.cancel_goods_failed);
				} else if (detectionUserState()) {
					ToastUtil.showToast(this,R.string.request_error);
				}
			} else if (msg.obj != null
					&& msg.obj.toString().equals(REMOVE_PRODUCT_FAVORITE)) {
				setTopRightFinish();
				if (productFavorite != null
						&& productFavorite.Data != null
						&& productFavorite.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					// The toast reports the server's favorite count and the remaining quota.
					ToastUtil.showToast(this, "您已收藏"
									+ productFavorite.Data.FavoriteCount+ "个药材,您还可继续收藏"
									+ productFavorite.Data.LeftFavoriteCount+ "个药材");
					iv_common_right
							.setBackgroundResource(R.drawable.cancel_collection);
					tv_common_title
							.setText(getString(R.string.cancel_favorite));
					// The flags switch to the favorited state, so the next tap removes.
					productDetailCS.Data.CanFavorite = false;
					productDetailCS.Data.IsFavorite = true;
				} else if (productFavorite != null
						&& productFavorite.ErrorCode == MUICode.DATA_PARAMS_VAILD_EXCEPTION) {
					ToastUtil.showToast(this,
							productFavorite.ErrorMessage);
				} else if (productFavorite != null
						&& productFavorite.ErrorCode == MUICode.DATA_NO_LOGIN) {// 非法用户
					ToastUtil.showToast(this,
							productFavorite.ErrorMessage);
					redirectUserStateForResult(107);
				} else if (productFavorite != null) {
					ToastUtil.showToast(this,
									R.string.favorite_goods_failed);
				} else if (detectionUserState()) {
					ToastUtil.showToast(this,
							R.string.request_error);
				}
			} else if (msg.obj != null && msg.obj.toString().equals(String.valueOf(ADD_SHOPPING_CART))) {//添加购物车
				// On success the server's new cart total goes on the badge when Data is present.
				if (mUpdateShoppingCartItemSC != null && mUpdateShoppingCartItemSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					ToastUtil.showToast(this, R.string.add_shop_cart_success);
					if (mUpdateShoppingCartItemSC.Data != null) {
						tv_shop_cart_count.setText(String.valueOf(mUpdateShoppingCartItemSC.Data.ShopCartCount));
						tv_shop_cart_count.setVisibility(View.VISIBLE);
					}
				} else if (mUpdateShoppingCartItemSC != null && mUpdateShoppingCartItemSC.ErrorCode == MUICode.DATA_NO_LOGIN) {// 非法用户
					ToastUtil.showToast(this,
							mUpdateShoppingCartItemSC.ErrorMessage);
					redirectUserStateForResult(107);
				} else if (mUpdateShoppingCartItemSC != null) {
					ToastUtil.showToast(this,
							mUpdateShoppingCartItemSC.ErrorMessage);
				} else if (detectionUserState()) {
					ToastUtil.showToast(this,R.string.request_error);
				}
			}
			break;
		case REQ_SHOP_CART_COUNT://购物车数量
			// The badge shows only for a positive count; getShopCartCount hid it beforehand, so
			// zero leaves it hidden.
			if (mFavoriteCount != null && mFavoriteCount.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				if (mFavoriteCount.Data != null && mFavoriteCount.Data.ShopCartCount>0) {
					tv_shop_cart_count.setText(String.valueOf(mFavoriteCount.Data.ShopCartCount));
					tv_shop_cart_count.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		// Closes any progress dialog after every message, whichever branch ran.
		optDailogDismiss();
	}

	/**
	 * 打开IM联系人
	 */
	private void imContacting() {
		// The lookup runs only when no contact is held, the shop is known and no lookup is
		// running. In every other case control goes straight to goIMContact with whatever
		// contactItem holds.
		if (contactItem == null && productDetailCS != null
				&& productDetailCS.Data != null
				&& productDetailCS.Data.ShopInfo != null
				&& !isRequseting) {
			// 如果没有联系人则先获取商家的IM账号
			isRequseting = true;
			optDailogShow(R.string.opt_loading);

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The second argument is passed as 0. Exceptions are swallowed, leaving
						// imuidCs unchanged.
						imuidCs = dataReq.getIMUID(
								productDetailCS.Data.ShopInfo.PerID,
								0);
					} catch (Exception e) {
					} finally {
						// onNext sits in finally, so handleOtherMessage runs and closes the dialog
						// even when the lookup threw.
						onNext(
								IM_REQUEST);
						isRequseting = false;
					}
				}
			}).start();
		} else {
			goIMContact(contactItem);
		}
	}

	/**
	 * 跳到IM联系页
	 */
	private void goIMContact(ImContractsEntity contactItem) {
		// The chat screen receives the contact as the "item" Parcelable.
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", contactItem);
		openActivity(ImChattingActivity.class, bundle);
	}

	/**
	 * 我的收藏
	 * @param v
	 */
	public void favorite(View v) {
		// Both this and the cart shortcut require login through detectionUserState.
		if (detectionUserState()) {
			openActivity(MyFavoriteActivity.class);
		}
	}
	/**
	 * 打开购物车
	 * @param v
	 */
	public void shopcart(View v){
		if (detectionUserState()) {
			openActivity(MyShopCartActivity.class);
		}
	}
	/**
	 * 获取购物车数量
	 */
	private void getShopCartCount() {
		// Only one count request runs at a time, and the badge stays hidden until a positive count
		// arrives. Failures are only printed, so no message is posted.
		if(!runningShopCartCount){
			runningShopCartCount = true;
			tv_shop_cart_count.setVisibility(View.GONE);
			LoggerUtil.d("magic", "获取购物车总数量...");
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						mFavoriteCount = dataReq.getFavoriteCount();
						onNext(REQ_SHOP_CART_COUNT);
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						runningShopCartCount = false;
					}
				}
			}).start();
		}
	}
	
	@Override
	public void back(View v) {
		if (productDetailCS != null && productDetailCS.Data != null) {
			// Ending in the not-favorited state (CanFavorite true, IsFavorite false) returns the
			// SkuID through setResultToActivity with code 0. Any other state, or no loaded detail,
			// just finishes.
			if (productDetailCS.Data.CanFavorite
					&& !productDetailCS.Data.IsFavorite) {
				LoggerUtil.d("magic", "你已经取消了收藏..");
				Bundle pBundle = new Bundle();
				pBundle.putInt("SkuID",
						productDetailCS.Data.SkuID);
				setResultToActivity(0, pBundle);
			} else
				finish();
		} else
			finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press runs back(null) before the default handling; repeats from holding
		// the key are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Drops the references to the pages, adapter, responses and contact before recycleGC and
		// the platform teardown.
		vPagerAdapter = null;
		if (imgViews != null && imgViews.size() > 0) {
			imgViews.clear();
			imgViews = null;
		} else {
			imgViews = null;
		}
		productDetailCS = null;
		imuidCs = null;
		contactItem = null;
		recycleGC();
		super.onDestroy();
	}

}
