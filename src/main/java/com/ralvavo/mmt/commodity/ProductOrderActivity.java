/*
 * Runs the buy-now order screen for a single product SKU. onCreate fills the product, shop, price
 * and pay-way views from intent extras, and onResume loads the buyer's default address. The
 * freight and hot-pay (电能) fields are watched so the payable total is recomputed on every edit,
 * and hot pay is capped below the order total and by the fetched balance. Each network call runs
 * on its own thread, stores its reply in a field and reports through onNext with a request tag,
 * and handleOtherMessage then updates the views. Paying follows one chain: onPayNow validates the
 * form, refreshShopping syncs the quantity, a positive quantity leads to order() and
 * submitOrder(), and the order reply either shows a success dialog or resyncs with quantity 0.
 */
package com.ralvavo.mmt.commodity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.XMTabActivity;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.BounceScrollView;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.common.view.SmileyListView;
import com.ralvavo.mmt.im.ImChattingActivity;
import com.ralvavo.mmt.personal.MyAddressListActivity;
import com.ralvavo.mmt.pojo.Address;
import com.ralvavo.mmt.pojo.AddressDefaultSC;
import com.ralvavo.mmt.pojo.BalanceCS;
import com.ralvavo.mmt.pojo.ImContractsEntity;
import com.ralvavo.mmt.pojo.ImGetIMuidCS;
import com.ralvavo.mmt.pojo.OrderCS;
import com.ralvavo.mmt.pojo.OrderProduct;
import com.ralvavo.mmt.pojo.PayWayEntity;
import com.ralvavo.mmt.pojo.ProductPictureDTO;
import com.ralvavo.mmt.pojo.ProductSKUDTO;
import com.ralvavo.mmt.pojo.ResponseData;
import com.ralvavo.mmt.pojo.SellerShopEntity;
import com.ralvavo.mmt.pojo.ShoppingCS;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.Utils;

/**
 * 立即购买
 */
public class ProductOrderActivity extends BaseActivity implements InitMethod,
		TextWatcher {

	/**
	 * Request tags passed to onNext; handleOtherMessage tells replies apart by checking which tag
	 * msg.obj's text ends with.
	 */
	private static final String ADDR_REQUEST = "addr";
	private static final String BALANCE_REQUEST = "balance";
	private static final String CODE_REQUEST = "code";
	private static final String ORDER_REQUEST = "order";
	private static final String IM_REQUEST = "im";
	private static final String SHOPPING_REQUEST = "shopping";

	/**
	 * True while the SMS-code countdown runs; the ticker thread loops on it, and onDestroy clears
	 * it to stop that loop after its current sleep.
	 */
	private boolean countdown = false;

	private ProductSKUDTO selectSku;
	private ArrayList<ProductPictureDTO> Pictures;
	private SellerShopEntity shopInfo;
	private String UnitName = "";
	private String proName;
	/**
	 * Quantity and total price come from the intent. The unit price shown and sent with the order
	 * is allPrice / buyCount, e.g. 90.0 / 3 = 30.
	 */
	private int buyCount = 0;
	private double allPrice;
	private AddressDefaultSC addressDefaultSC;
	/**
	 * Request code for the address picker, matched in onActivityResult.
	 */
	public static final int REQUST_ADDR = 100001;
	private Address selectAddr;
	private BalanceCS balanceCS;
	private ResponseData orderSmsCode;
	/**
	 * Holds the order request built by order() and is then overwritten by the reply from
	 * submitOrder; on an exception it still holds the request.
	 */
	private OrderCS orderCS;
	private ImContractsEntity contactItem;
	private ImGetIMuidCS imuidCs;
	private ArrayList<PayWayEntity> payWayList;
	/**
	 * Defaults to the UnionPay code and changes only through the radio group listener or restored
	 * state.
	 */
	private int payWay=EnumInterface.PayWay.UnionPay.getData();
	private ShoppingCS shoppingCS;

	@ViewInject(id = R.id.detailLayout)
	private BounceScrollView detailLayout;
	// 顶部标题栏
	@ViewInject(id = R.id.title_tv, textId = R.string.product_pay_now)
	private TextView title_tv;

	// 商品信息布局
	@ViewInject(id = R.id.lv_order_list)
	private SmileyListView lvOrderList;
	@ViewInject(id = R.id.iv_pic)
	private ImageView iv_pic;
	@ViewInject(id = R.id.tv_name)
	private TextView tv_name;
	@ViewInject(id = R.id.tv_price)
	private TextView tv_price;
	@ViewInject(id = R.id.tv_unit)
	private TextView tv_unit;
	@ViewInject(id = R.id.tv_mobile)
	private TextView tv_mobile;
	@ViewInject(id = R.id.tv_quantity)
	private TextView tv_quantity;

	// 付款信息布局
	@ViewInject(id = R.id.txtAllPrice)
	private TextView txtAllPrice;// 商品总价
	@ViewInject(id = R.id.hotPayLayout)
	private View hotPayLayout;// 电能布局
	@ViewInject(id = R.id.edtCarriage)
	private EditText edtCarriage;// 运费编辑框
	@ViewInject(id = R.id.edtMessage)
	private EditText edtMessage;// 留言框
	@ViewInject(id = R.id.txtExtraPay)
	private TextView txtExtraPay;// 应付金额
	@ViewInject(id = R.id.edtHotPay)
	private EditText edtHotPay;// 电能支付TextView
	@ViewInject(id = R.id.txtHotBalance)
	private TextView txtHotBalance;// 电能当前余额
	@ViewInject(id = R.id.edtCode)
	private EditText edtCode;// 短信验证码
	@ViewInject(id = R.id.btnGetCode)
	private Button btnGetCode;// 获取短信验证码按钮

	// 收货地址
	@ViewInject(id = R.id.hasAddrLayout)
	private View hasAddrLayout;// 地址可变布局
	@ViewInject(id = R.id.noAddrLayout)
	private View noAddrLayout;
	@ViewInject(id = R.id.txtReceiver)
	private TextView txtReceiver;// 收件人
	@ViewInject(id = R.id.txtTel)
	private TextView txtTel;// 联系方式
	@ViewInject(id = R.id.txtPruductDetail)
	private TextView txtPruductDetail;// 收货地址
	@ViewInject(id = R.id.txtPayWayTag)
	private TextView txtPayWayTag;// 支付方式
	
	@ViewInject(id = R.id.carriageClear)
	private View carriageClear;
	@ViewInject(id = R.id.hotPayClear)
	private View hotPayClear;
	@ViewInject(id = R.id.codeClear)
	private View codeClear;

	// 卖家店铺信息布局
	@ViewInject(id = R.id.txtShopName)
	private TextView txtShopName;// 店铺名称

	@ViewInject(id = R.id.bt_common_button)
	private Button bt_common_button;// 立即支付Button

	@ViewInject(id = R.id.payWayLayout)
	private LinearLayout payWayLayout;
	@ViewInject(id = R.id.rdoGrpPayWay)
	private RadioGroup rdoGrpPayWay;

	@ViewInject(id = R.id.rdoBtnAlipay)
	private RadioButton rdoBtnAlipay;

	@ViewInject(id = R.id.rdoBtnCash)
	private RadioButton rdoBtnCash;

	/**
	 * 倒计时
	 */
	private int second;
	/** 是否请求过 未有响应 */
	public boolean isRequseting = false;

	/**
	 * Maps the checked radio button to a pay-way code: rdoBtnCash selects UnionPay and
	 * rdoBtnAlipay selects Alipay.
	 */
	private RadioGroup.OnCheckedChangeListener rdoGrpPayWayChange = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rdoBtnCash:
				payWay = EnumInterface.PayWay.UnionPay.getData();
				break;
			case R.id.rdoBtnAlipay:
				payWay = EnumInterface.PayWay.Alipay.getData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_order);
		Intent it = getIntent();
		if (it != null) {
			// The listener is attached before any radio is checked in code, so a check made later
			// in onCreate or on restore also updates payWay.
			rdoGrpPayWay.setOnCheckedChangeListener(rdoGrpPayWayChange);
			selectSku = it.getParcelableExtra("SkuItem");
			Pictures = it.getParcelableArrayListExtra("Pictures");
			payWayList = it.getParcelableArrayListExtra("PayWay");
			UnitName = it.getStringExtra("UnitName");
			shopInfo = (SellerShopEntity) it.getParcelableExtra("ShopInfo");
			// A missing extra leaves count 0 and total 0. The total of 0 hides hot pay, and the 0
			// count makes the unit-price division below Infinity or NaN.
			buyCount = it.getIntExtra("count", 0);
			allPrice = it.getDoubleExtra("allPrice", 0);
			// For example, a total of 1.00 hides the hot-pay section, while 1.01 leaves it visible
			// for now; the balance reply decides it again later.
			if (allPrice<=1) { 
				// 总金额不超过1元时隐藏电能支付
				hotPayLayout.setVisibility(View.GONE);	
			}
			proName = it.getStringExtra("ProName");

			txtShopName.setText(shopInfo.ShopName);// 商家名称

			// The shop counts as a partner shop only when every bit of the DPARTNAR flag is set in
			// MFlagID. Its third-party number and extension fill mobile_format as HTML; other
			// shops show the plain Mobile.
			if ((EnumInterface.ShopType.DPARTNAR.getData() & shopInfo.MFlagID) == EnumInterface.ShopType.DPARTNAR
					.getData()) {// 商家店铺
				tv_mobile.setText(Html.fromHtml(String.format(
						getString(R.string.mobile_format),
						TextUtils.isEmpty(shopInfo.ThirdpartnarPhoneNumber) ? ""
								: shopInfo.ThirdpartnarPhoneNumber,
						TextUtils.isEmpty(shopInfo.ThirdpartnarPhoneNumberExtensionNumber) ? ""
								: shopInfo.ThirdpartnarPhoneNumberExtensionNumber)));// 第三方手机
			} else {
				tv_mobile.setText(TextUtils.isEmpty(shopInfo.Mobile) ? "" : shopInfo.Mobile);// 个人普通店铺手机
			}
			tv_name.setText(proName);// 商品名称
			// If formatting the unit price throws, the exception is printed and tv_price keeps its
			// layout text.
			try {
				tv_price.setText(getString(R.string.dollar)
						+ Utils.getBigDecimal(allPrice / buyCount));// 商品单价
			} catch (Exception e) {
				e.printStackTrace();
			}
			tv_unit.setText(UnitName);// 产品单位
			tv_quantity.setText(String.valueOf(buyCount));// 商品数量
			txtAllPrice.setText(getString(R.string.dollar)
					+ Utils.getNumberFormat().format(allPrice));// 商品总金额

			// 加载商品图片
			if (Pictures != null && Pictures.size() > 0)
				FinalBitmap.create(this).display(iv_pic,
						Pictures.get(0).Thumbnail);
			// Registers the field watchers and clears the fields; the clearing fires them once, so
			// the payable amount starts equal to allPrice.
			initViews();
			// Each listed pay way reveals its radio button. Alipay is pre-checked only when it is
			// the sole entry, which through the listener also sets payWay to Alipay.
			if (payWayList != null && payWayList.size() != 0) {
				for (PayWayEntity pay : payWayList) {
					if (pay.Id == EnumInterface.PayWay.UnionPay.getData()) {
						rdoBtnCash.setVisibility(View.VISIBLE);
					} else if (pay.Id == EnumInterface.PayWay.Alipay.getData()) {
						if (payWayList.size() == 1)
							rdoBtnAlipay.setChecked(true);
						rdoBtnAlipay.setVisibility(View.VISIBLE);
					}
				}
				payWayLayout.setVisibility(View.GONE);
			} else {
				// With no pay ways the group is hidden and the pay button disabled, so no order
				// can be placed from this screen.
				rdoGrpPayWay.setVisibility(View.GONE);
				bt_common_button.setEnabled(false);
				txtPayWayTag.setTextColor(Color.RED);
				txtPayWayTag.setText(R.string.product_no_payway_notify);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The default address is fetched on every resume until one reply has carried code
		// FLAG_UI_SUC_HASDATA.
		if (addressDefaultSC == null
				|| addressDefaultSC.ErrorCode != MUICode.FLAG_UI_SUC_HASDATA)
			getDefaultAddr();// 获取默认收货地址
	}

	/**
	 * Only freight, message and pay way are kept across recreation; the hot-pay amount and SMS
	 * code are not.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putString("carriage", edtCarriage.getText().toString());
			outState.putString("message", edtMessage.getText().toString());
			outState.putInt("payWay", payWay);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			edtCarriage.setText(savedInstanceState.getString("carriage"));
			edtMessage.setText(savedInstanceState.getString("message"));
			// Re-checking the saved radio fires the group listener, which writes the same payWay
			// value again.
			payWay = savedInstanceState.getInt("payWay");
			if (payWay == EnumInterface.PayWay.UnionPay.getData()) {
				rdoBtnCash.setChecked(true);
			} else if (payWay == EnumInterface.PayWay.Alipay.getData()) {
				rdoBtnAlipay.setChecked(true);
			}
		}
	}

	/**
	 * 更新应付金额订单
	 */
	private void updateExtraPay() {
		// Computes payable = allPrice + freight - hot pay, each input first rounded through
		// Utils.getBigDecimal. For example, 50 + 10 - 20 shows ￥40. An empty field counts as 0,
		// and a parse failure leaves the previous text in place.
		String carriage = edtCarriage.getText().toString();// 运费
		double cge = 0;
		double hp = 0;
		try {
			if (carriage.length() > 0) // 保留小数 点
				cge = Double.parseDouble(Utils.getBigDecimal(Double
						.parseDouble(carriage)));

			String hotPay = edtHotPay.getText().toString();// 电能值
			if (hotPay.length() > 0) // 保留小数 点
				hp = Double.parseDouble(Utils
						.getBigDecimal(Double.parseDouble(hotPay)));

			txtExtraPay.setText("￥"
					+ Utils.getNumberFormat().format(allPrice + cge - hp));// 应付金额
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始倒计时
	 */
	private void startCountdown() {
		// Ticker thread: it sleeps 1 s, decrements second, and posts MUICode.FLAG_UI_COUNTDOWN on each pass. It stops
		// once countdown is false or second reaches 0. second is written here and read on the UI
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starting from 60 the loop runs 60 times: the first post shows 59 after one
				// second and the last shows 0, which handleOtherMessage treats as the end.
				while (countdown && second > 0) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					second--;
					LoggerUtil.d("cao", "focus countdown:>>>" + second);
					onNext(MUICode.FLAG_UI_COUNTDOWN);
				}
			}
		}).start();
	}

	/**
	 * 初始化倒计时
	 */
	private void countdown() {
		// Must run before startCountdown; otherwise the loop condition is false at once and the
		// thread exits without ticking.
		countdown = true;
		second = 60;
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag ends the countdown thread's loop, so it stops posting ticks after the
		// screen is gone.
		countdown = false;
		addressDefaultSC = null;
		orderCS = null;
		orderSmsCode = null;
		balanceCS = null;
		shoppingCS = null;
		selectSku = null;
		selectAddr = null;

		if (Pictures != null && Pictures.size() > 0) {
			Pictures.clear();
			Pictures = null;
		} else
			Pictures = null;

		shopInfo = null;
		contactItem = null;
		imuidCs = null;
		recycleGC();
		super.onDestroy();
	}

	/**
	 * Wires the three edit fields. The freight and hot-pay watchers keep hot pay strictly below
	 * allPrice + freight and then recompute the payable amount; the code watcher only toggles its
	 * clear icon.
	 */
	private void initViews() {
		edtCarriage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String crg = s.toString();
				if (crg != null && crg.length() > 0) {
					// A leading dot is rejected by clearing the field, which re-enters this
					// watcher with empty text and hides the clear icon.
					if (crg.startsWith(".")) {
						edtCarriage.setText("");
					} else {
						carriageClear.setVisibility(View.VISIBLE);
						double cge = Double.parseDouble(crg);
						String hotPay = edtHotPay.getText().toString();
						double pay = 0;
						if (hotPay.length() > 0)
							pay = Double.parseDouble(hotPay);

						// If freight rises so that hot pay covers the whole sum, hot pay is cut to
						// one below it. For example, total 50, freight 10 and hot pay 70 becomes
						// 59, so at least 1 stays payable by the chosen pay way.
						if (pay >= allPrice + cge)
							try {
								// Setting edtHotPay re-enters the hot-pay watcher, which then
								// checks the new value against the balance.
								edtHotPay.setText(""
										+ Utils.getBigDecimal(allPrice + cge
												- 1));
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				} else
					carriageClear.setVisibility(View.GONE);
				updateExtraPay();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		edtHotPay.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Hot pay is accepted only after a balance reply exists. Until then a toast asks
				// the user to fetch the balance, and the typed text is left as is.
				if (s != null && s.length() > 0) {
					hotPayClear.setVisibility(View.VISIBLE);
					if (balanceCS == null) {
						ToastUtil.showToast(ProductOrderActivity.this,
								R.string.product_get_balance);
					} else if (s.toString().startsWith(".")) {
						edtHotPay.setText("");
					} else if (Double.parseDouble(s.toString()) > balanceCS.Data.Balance) {
						ToastUtil.showToast(ProductOrderActivity.this,
								R.string.balance_not);
						edtHotPay.setText("");
					} else {
						String carriage = edtCarriage.getText().toString();
						double cge = 0;
						if (carriage.length() > 0)
							cge = Double.parseDouble(carriage);

						double pay = Double.parseDouble(s.toString());
						// Uses the same cap as the freight watcher: hot pay at or above allPrice +
						// freight becomes that sum minus 1.
						if (pay >= allPrice + cge)
							try {
								edtHotPay.setText(""
										+ Utils.getBigDecimal(allPrice + cge
												- 1));
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				} else
					hotPayClear.setVisibility(View.GONE);
				updateExtraPay();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		edtCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && s.length() > 0) {
					codeClear.setVisibility(View.VISIBLE);
				} else
					codeClear.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// These resets fire the watchers above, hiding all clear icons and setting the initial
		// payable amount.
		edtCarriage.setText("");
		edtMessage.setText("");
		edtHotPay.setText("");
		edtCode.setText("");
	}

	/**
	 * 获取默认收货地址
	 */
	private void getDefaultAddr() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The exception is swallowed, so a failed call keeps the previous
					// addressDefaultSC, which may be null, and the finally block still reports
					// ADDR_REQUEST.
					addressDefaultSC = dataReq.getDefaultAddress(4096);
				} catch (Exception e) {

				} finally {
					onNext(ADDR_REQUEST);
				}
			}
		}).start();
	}

	/**
	 * 获取短信验证码Code
	 */
	private void getOrderSmsCode() {
		// isRequseting is shared with refreshShopping, so while either request is in flight the
		// other one is skipped.
		if (!isRequseting) {
			isRequseting = true;
			optDailogShow(R.string.opt_loading);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						orderSmsCode = dataReq.getOrderSmsCode();
					} catch (Exception e) {

					} finally {
						// The flag is cleared in finally, so a thrown request does not block later
						// calls.
						onNext(CODE_REQUEST);
						isRequseting = false;
					}
				}
			}).start();
		}
	}

	/**
	 * 获取电能余额
	 */
	private void getBalance() {
		// Unlike the SMS and shopping requests, this call has no in-flight guard, so repeated taps
		// start parallel requests.
		optDailogShow(R.string.opt_loading);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					balanceCS = dataReq.getBalance();
				} catch (Exception e) {

				} finally {
					onNext(BALANCE_REQUEST);
				}
			}
		}).start();
	}

	/**
	 * 提交订单
	 */
	private void submitOrder() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Sends the order built in order() and replaces it with the reply; the reply
					// is read in the ORDER_REQUEST branch.
					orderCS = dataReq.orderProduct(orderCS);
				} catch (Exception e) {

				} finally {
					onNext(ORDER_REQUEST);
				}
			}
		}).start();

	}

	/**
	 * 刷新购物信息
	 * 
	 * @param quantity
	 *            采购数量
	 */
	private void refreshShopping(final int quantity) {
		// Quantity 0 is allowed. It is sent after a failed order only to resync, and a reply whose
		// quantity is not positive never reaches order().
		if (quantity >= 0 && !isRequseting) {
			isRequseting = true;
			optDailogShow(R.string.opt_loading);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						shoppingCS = dataReq.refreshShopping(quantity,
								selectSku.SkuID);
					} catch (Exception e) {

					} finally {
						onNext(SHOPPING_REQUEST);
						isRequseting = false;
					}
				}
			}).start();
		}
	}

	/**
	 * The class-level TextWatcher callbacks do nothing; all field handling happens in the
	 * anonymous watchers from initViews.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}

	/**
	 * 选择地址
	 * 
	 * @param v
	 */
	public void onSelectAddr(View v) {
		// Flag 3 and selectAddr=true are passed to the address list together with the current
		// address, and the choice comes back through onActivityResult with REQUST_ADDR.
		Bundle bundle = new Bundle();
		bundle.putInt("flag", 3);
		bundle.putBoolean("selectAddr", true);
		bundle.putSerializable("address", selectAddr);
		openForResultActivity(MyAddressListActivity.class, bundle, REQUST_ADDR);
	}

	/**
	 * 立即支付
	 * 
	 * @param v
	 */
	public void onPayNow(View v) {
		// Checks run in order: shop info, then address, then freight. Freight must be entered,
		// even as 0, before the order can continue.
		if (shopInfo == null)
			ToastUtil.showToast(this, R.string.product_shop_info_error);
		else if (selectAddr == null)
			ToastUtil.showToast(this, R.string.product_add_addr);
		else if (TextUtils.isEmpty(edtCarriage.getText()))
			ToastUtil.showToast(this, R.string.product_input_carriage);
		else {
			String hotPay = edtHotPay.getText().toString();// 输入电能框
			// An SMS code is required only when a positive hot-pay amount is entered; an empty
			// field or 0 skips the check.
			if (hotPay.length() > 0 && Double.parseDouble(hotPay) > 0) {
				if (TextUtils.isEmpty(edtCode.getText())) {
					ToastUtil.showToast(this, R.string.product_input_code);
					return;
				}
			}
			// Payment does not submit right away: it first syncs the cart quantity, and the
			// SHOPPING_REQUEST reply calls order() only when the quantity is positive.
			refreshShopping(buyCount);
		}
	}

	/**
	 * 具体订单
	 */
	private void order() {
		// Builds the request from the current fields. Freight and hot pay are rounded the same way
		// as in updateExtraPay, and an empty hot-pay field leaves BalanceAmt unset.
		try {
			orderCS = new OrderCS();
			orderCS.Data = new OrderCS.Data();
			orderCS.Data.SellerGuid = shopInfo.PerID_g;

			String carriage = edtCarriage.getText().toString();// 运费
			if (carriage.length() > 0) // 保留小数
				orderCS.Data.Freight = Double.parseDouble(Utils
						.getBigDecimal(Double.parseDouble(carriage)));

			orderCS.Data.BuyerMessage = edtMessage.getText().toString();
			orderCS.Data.AddressId = selectAddr.AddID;
			orderCS.Data.OrderTag = 0;

			String amt = edtHotPay.getText().toString();

			if (amt.length() > 0) // 保留小数
				orderCS.Data.BalanceAmt = Double.parseDouble(Utils
						.getBigDecimal(Double.parseDouble(amt)));

			orderCS.Data.BalanceAmtSMSValidateCode = edtCode.getText()
					.toString();
			// OrderItem 即 Data内List创建定义
			orderCS.Data.CreateOrderItemList = new ArrayList<OrderProduct>();
			// Only one line item is sent: the selected SKU, the rounded unit price allPrice /
			// buyCount, and buyCount.
			OrderProduct pro = new OrderProduct(selectSku.SkuID,
					Double.parseDouble(Utils.getBigDecimal(allPrice / buyCount)),//单价
					buyCount);
			orderCS.Data.CreateOrderItemList.add(pro);
			// payWay 支付方式
			orderCS.Data.payWay = payWay;

			// Any exception while building is caught and printed before this call, so no request
			// is sent in that case.
			submitOrder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取验证码
	 * 
	 * @param v
	 */
	public void onGetCode(View v) {
		// Taps during a running countdown are ignored; the button is disabled before the request,
		// and the CODE_REQUEST reply enables it again.
		if (!countdown) {// 电能支付短信验证码请求
			btnGetCode.setEnabled(false);
			getOrderSmsCode();
		}
	}

	/**
	 * IM与卖家交谈
	 * 
	 * @param v
	 */
	public void onImClick(View v) {
		imContacting();
	}

	/**
	 * 与卖家沟通
	 * 
	 * @param v
	 */
	public void onCall(View v) {
		if (shopInfo != null) {
			// Uses the same partner-shop bit test as onCreate. Only the main number is dialed,
			// without the extension, and a missing number gives a toast instead.
			if ((EnumInterface.ShopType.DPARTNAR.getData() & shopInfo.MFlagID) == EnumInterface.ShopType.DPARTNAR
					.getData()) {
				if (TextUtils.isEmpty(shopInfo.ThirdpartnarPhoneNumber)) {
					ToastUtil
							.showToast(this,
									getString(R.string.dpartnar_mobile_is_not_null));
				} else {
					Utils.invokePhone(this, shopInfo.ThirdpartnarPhoneNumber);
				}
			} else {
				if (TextUtils.isEmpty(shopInfo.Mobile)) {
					ToastUtil.showToast(this,
							getString(R.string.contact_mobile_is_not_null));
				} else {
					Utils.invokePhone(this, shopInfo.Mobile);
				}
			}
		}
	}

	/**
	 * 刷新余额
	 * 
	 * @param v
	 */
	public void onBalanceRefresh(View v) {
		getBalance();
	}
	
	/**
	 * 清除文本
	 * 
	 * @param v
	 */
	public void onClearText(View v) {
		// Clearing a field fires its watcher, which hides the matching clear icon and, for freight
		// and hot pay, recomputes the payable amount.
		switch (v.getId()) {
		case R.id.carriageClear:
			edtCarriage.setText("");
			break;
		case R.id.hotPayClear:
			edtHotPay.setText("");
			break;
		case R.id.codeClear:
			edtCode.setText("");
			break;
		default:
			break;
		}
	}

	private void imContacting() {
		// The IM contact is fetched once and cached in contactItem, so later taps open the chat
		// without a request.
		if (contactItem == null && shopInfo != null) {
			optDailogShow(R.string.opt_loading);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						imuidCs = dataReq.getIMUID(shopInfo.PerID,
								0);
					} catch (Exception e) {
					} finally {
						onNext(IM_REQUEST);
					}
				}
			}).start();
		} else {
			goIMContact(contactItem);
		}
	}

	private void goIMContact(ImContractsEntity contact) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", contact);
		openActivity(ImChattingActivity.class, bundle);
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		// Shows the remaining seconds on each tick. At 0 the flag is reset, the button is enabled
		// again and its default label restored.
		case MUICode.FLAG_UI_COUNTDOWN:// 倒计时
			btnGetCode.setText((second + "秒重试"));
			if (second == 0) {
				countdown = false;
				btnGetCode.setEnabled(true);
				btnGetCode.setText(R.string.obtain_verification);
			}
			break;
		// Every network reply arrives under this one message code, and the branches tell them
		// apart by the request tag that msg.obj ends with. Each branch checks MUICode.FLAG_UI_SUC_HASDATA first, then
		// MUICode.DATA_NO_LOGIN (toast plus redirectUserState), then any other error text. A null result gives
		// a generic error only when detectionUserState() returns true.
		case MUICode.FLAG_UI_SUC_HASDATA:
			// On success a contact is built from the returned IMUID and the shop name, cached, and
			// the chat is opened.
			if (msg.obj != null && msg.obj.toString().endsWith(IM_REQUEST)) {
				if (imuidCs != null
						&& imuidCs.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					contactItem = new ImContractsEntity();
					contactItem.IMUID = imuidCs.Data.IMUID;
					contactItem.DispalayName = shopInfo.ShopName;
					goIMContact(contactItem);
				} else if (imuidCs != null
						&& imuidCs.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(this, imuidCs.ErrorMessage);
					redirectUserState();
				} else if (imuidCs != null) {
					ToastUtil.showToast(this, imuidCs.ErrorMessage);
				} else if (detectionUserState()) {
					ToastUtil.showToast(this, R.string.request_error);
				}
				optDailogDismiss();
			} else if (msg.obj != null
					&& msg.obj.toString().endsWith(ADDR_REQUEST)) {
				// A default address is adopted only on MUICode.FLAG_UI_SUC_HASDATA with a non-zero AddID.
				if (addressDefaultSC != null && addressDefaultSC.Data != null
						&& addressDefaultSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA
						&& addressDefaultSC.Data.AddID != 0) {
					// A later successful reply replaces selectAddr, including an address picked in
					// the address list.
					selectAddr = addressDefaultSC.Data;
				}
				else if (addressDefaultSC != null
						&& addressDefaultSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(this, addressDefaultSC.ErrorMessage);
					redirectUserState();
				} else if (addressDefaultSC != null) {
					if (addressDefaultSC.Data != null
							&& addressDefaultSC.Data.AddID != 0)
						ToastUtil.showToast(this, addressDefaultSC.ErrorMessage);
				}
				// The address views are refreshed on every reply, success or not, so the
				// no-address layout appears when nothing was adopted.
				updataAddr();
			} else if (msg.obj != null
					&& msg.obj.toString().endsWith(CODE_REQUEST)) {
				if (orderSmsCode != null
						&& orderSmsCode.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					// The countdown starts only after the server confirms the code was sent.
					countdown();
					startCountdown();
				} else if (orderSmsCode != null
						&& orderSmsCode.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(this, orderSmsCode.ErrorMessage);
					redirectUserState();
				} else if (orderSmsCode != null) {
					ToastUtil.showToast(this, orderSmsCode.ErrorMessage);
				} else if (detectionUserState()) {
					ToastUtil.showToast(this, R.string.request_error);
				}
				// a failed request lets the button ask again
				btnGetCode.setEnabled(!countdown);
				optDailogDismiss();
			} else if (msg.obj != null
					&& msg.obj.toString().endsWith(ORDER_REQUEST)) {
				if (orderCS != null
						&& orderCS.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					// The success dialog's button opens the tab screen on tab 2 in buyer mode.
					showOrderDialog();
				} else if (orderCS != null
						&& orderCS.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(this, orderCS.ErrorMessage);
					// Both error paths resync the quantity with refreshShopping(0) after showing
					// the message.
					redirectUserState();
					// 进行同步操作
					refreshShopping(0);
				} else if (orderCS != null) {
					ToastUtil.showToast(this, orderCS.ErrorMessage);
					// 进行同步操作
					refreshShopping(0);
				} else {
					if (detectionUserState()){
						ToastUtil.showToast(this, R.string.request_error);
					}
					// 进行同步操作
					refreshShopping(0);
				}
				optDailogDismiss();
			} else if (msg.obj != null
					&& msg.obj.toString().endsWith(BALANCE_REQUEST)) {
				if (balanceCS != null
						&& balanceCS.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					// The hot-pay section appears only with a positive balance and a total above
					// 1, which matches the rule applied in onCreate.
					if (balanceCS.Data.Balance > 0 && allPrice>1) {// 有余额且总金额超过1元时显示电能支付
						hotPayLayout.setVisibility(View.VISIBLE);
					} else {
						hotPayLayout.setVisibility(View.GONE);
					}
					// For example, a balance of 12.5 is shown as ￥12.50元.
					txtHotBalance.setText(String.format("￥%.2f元",// 电能余额
							balanceCS.Data.Balance));
				} else if (balanceCS != null
						&& balanceCS.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(this, balanceCS.ErrorMessage);
					redirectUserState();
				} else if (balanceCS != null) {
					ToastUtil.showToast(this, balanceCS.ErrorMessage);
				} else if (detectionUserState()) {
					ToastUtil.showToast(this, R.string.request_error);
				}
				optDailogDismiss();
			} else if (msg.obj != null
					&& msg.obj.toString().endsWith(SHOPPING_REQUEST)) {// 请求刷新购物信息同步修改
				if (shoppingCS != null
						&& shoppingCS.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					if (shoppingCS != null && shoppingCS.Data != null
							&& shoppingCS.Data.Quantity > 0){
						// The break skips optDailogDismiss, so the loading dialog stays up until
						// the ORDER_REQUEST reply dismisses it.
						order();// 调用订单提交，加载框保持显示
						break;
					}
				} else if (shoppingCS != null
						&& shoppingCS.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(this, shoppingCS.ErrorMessage);
					redirectUserState();
				} else if (shoppingCS != null) {
					ToastUtil.showToast(this, shoppingCS.ErrorMessage);
				} else if (detectionUserState()) {
					ToastUtil.showToast(this, R.string.request_error);
				} 
				// Also reached on a success reply with no data or a quantity of 0 or less; no
				// order is placed and no message is shown.
				optDailogDismiss();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles between the filled and empty address layouts. The address text is rendered as HTML.
	 */
	private void updataAddr() {
		if (selectAddr != null) {
			hasAddrLayout.setVisibility(View.VISIBLE);
			noAddrLayout.setVisibility(View.GONE);
			txtReceiver.setText(selectAddr.LinkMan);
			txtTel.setText(selectAddr.Mobile);
			txtPruductDetail.setText(Html.fromHtml(selectAddr.Address));
		} else {
			hasAddrLayout.setVisibility(View.GONE);
			noAddrLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showOrderDialog() {
		PromptDialog popDialog = new PromptDialog(this);
		popDialog.setMessage(getString(R.string.order_submit_success));
		popDialog.getBt1().setVisibility(View.GONE);
		popDialog.setNeutralButton("确定",
				new PromptDialog.OnStateChangeListener() {
					@Override
					public void onStateChange() {
						Bundle bundle = new Bundle();
						bundle.putInt("tab",
								2);
						bundle.putBoolean("buyer", true);
						openActivity(XMTabActivity.class, bundle);
					}
				});
		popDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; any returned data for the address request is applied.
		if (data != null && requestCode == REQUST_ADDR) {
			boolean selectHasDel = data.getBooleanExtra("selectHasDel", false);
			// If the picker reports that the current address was deleted, the selection is
			// cleared. Otherwise the returned address, which may be null, replaces it.
			if (selectHasDel && selectAddr != null)
				selectAddr = null;
			else
				selectAddr = (Address) data.getSerializableExtra("selectAddr");
			updataAddr();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
