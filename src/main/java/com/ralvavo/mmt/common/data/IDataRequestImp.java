/*
 * Implements IDataRequest as a blocking client that sends every server call as an HTTP POST to one
 * shared URL and maps each JSON reply onto a pojo. Each method follows the same order. It creates
 * an envelope and calls setClientAuth to stamp Token and CommandName on it. It then fills a Data
 * object, either by hand or with Utils.getJsonObject on a request object. Finally it sends the
 * envelope with HttpConnectionUtil.sendPostRequest and parses the returned text with fastjson's
 * JSON.parseObject. CommandName is what tells the calls apart. Two home-screen reads also cache
 * their replies through saveOrUpdateData, keyed 1000 and 1001, and read them back from
 * StoreViewDatas when the device has no network.
 */
package com.ralvavo.mmt.common.data;

import com.alibaba.fastjson.JSON;
import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.common.app.ApplicationData;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.pojo.ActivateMobile;
import com.ralvavo.mmt.pojo.AddProductFavoriteSC;
import com.ralvavo.mmt.pojo.Address;
import com.ralvavo.mmt.pojo.AddressData;
import com.ralvavo.mmt.pojo.AddressDefaultSC;
import com.ralvavo.mmt.pojo.AdvertiseInfoSC;
import com.ralvavo.mmt.pojo.AreaPCA;
import com.ralvavo.mmt.pojo.BalanceCS;
import com.ralvavo.mmt.pojo.BuyerEvaluationCS;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.ConfirmSMSValidate;
import com.ralvavo.mmt.pojo.CreateOrderCS;
import com.ralvavo.mmt.pojo.CreateOrderSC;
import com.ralvavo.mmt.pojo.DectionMobileSC;
import com.ralvavo.mmt.pojo.ExchangePublicKeyDTO;
import com.ralvavo.mmt.pojo.FavoriteCountSC;
import com.ralvavo.mmt.pojo.FavoriteProductSC;
import com.ralvavo.mmt.pojo.FavoriteShopSC;
import com.ralvavo.mmt.pojo.FindPassword;
import com.ralvavo.mmt.pojo.HotMCodexsSC;
import com.ralvavo.mmt.pojo.ImContractDelCS;
import com.ralvavo.mmt.pojo.ImContractsInfoSC;
import com.ralvavo.mmt.pojo.ImGetIMuidCS;
import com.ralvavo.mmt.pojo.ImMsgHistorySC;
import com.ralvavo.mmt.pojo.ImMsgNotReadSC;
import com.ralvavo.mmt.pojo.ImMsgSureCS;
import com.ralvavo.mmt.pojo.ImSendMsgCS;
import com.ralvavo.mmt.pojo.MCodexsResultSC;
import com.ralvavo.mmt.pojo.McodePromptSC;
import com.ralvavo.mmt.pojo.ModifyPassword;
import com.ralvavo.mmt.pojo.OnlineRegist;
import com.ralvavo.mmt.pojo.Order;
import com.ralvavo.mmt.pojo.OrderCS;
import com.ralvavo.mmt.pojo.OrderDetail;
import com.ralvavo.mmt.pojo.OrderProduct;
import com.ralvavo.mmt.pojo.OrderSummary;
import com.ralvavo.mmt.pojo.PayPasswordSet;
import com.ralvavo.mmt.pojo.ProductCommentsSC;
import com.ralvavo.mmt.pojo.ProductDetailCS;
import com.ralvavo.mmt.pojo.ProductImageCS;
import com.ralvavo.mmt.pojo.ProductImageSC;
import com.ralvavo.mmt.pojo.ProductPlaceSC;
import com.ralvavo.mmt.pojo.ProductTradeRecordSC;
import com.ralvavo.mmt.pojo.PublishProductCS;
import com.ralvavo.mmt.pojo.PublishProductSC;
import com.ralvavo.mmt.pojo.ResetPassword;
import com.ralvavo.mmt.pojo.ResponseData;
import com.ralvavo.mmt.pojo.SMSValidateCode;
import com.ralvavo.mmt.pojo.SearchProductCS;
import com.ralvavo.mmt.pojo.SearchProductSC;
import com.ralvavo.mmt.pojo.SearchShopsSC;
import com.ralvavo.mmt.pojo.SettingEntity;
import com.ralvavo.mmt.pojo.SettingInfoCS;
import com.ralvavo.mmt.pojo.SettingInfoSC;
import com.ralvavo.mmt.pojo.ShopMCodeSC;
import com.ralvavo.mmt.pojo.ShopManageInfoCS;
import com.ralvavo.mmt.pojo.ShoppingCS;
import com.ralvavo.mmt.pojo.ShoppingCartListSC;
import com.ralvavo.mmt.pojo.ShowAuditFailProductsSC;
import com.ralvavo.mmt.pojo.ShowAuditSuccProductsSC;
import com.ralvavo.mmt.pojo.ShowShopInfo;
import com.ralvavo.mmt.pojo.ShowShopProsCS;
import com.ralvavo.mmt.pojo.ShowShopProsSC;
import com.ralvavo.mmt.pojo.SpecialProductSC;
import com.ralvavo.mmt.pojo.UnitBean;
import com.ralvavo.mmt.pojo.UnitSC;
import com.ralvavo.mmt.pojo.UpdateAddrCS;
import com.ralvavo.mmt.pojo.UpdateProductSkuCS;
import com.ralvavo.mmt.pojo.UpdateShoppingCartItemSC;
import com.ralvavo.mmt.pojo.UploadImageCS;
import com.ralvavo.mmt.pojo.UploadImageSC;
import com.ralvavo.mmt.pojo.User;
import com.ralvavo.mmt.pojo.UserData;
import com.ralvavo.mmt.pojo.UserProductStaticsSC;
import com.ralvavo.mmt.pojo.UserRegister;
import com.ralvavo.mmt.pojo.ValidateCodeImage;

import java.util.List;

import net.tsz.afinal.http.HttpConnectionUtil;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务端接口请求实现
 * 
 */
public class IDataRequestImp implements IDataRequest {

	/**
	 * Log tag used only by getActivationCode. Every other method logs under the literal tag "req",
	 * and updateFile logs under "FileUpload".
	 */
	private static final String TAG = IDataRequestImp.class.getSimpleName();

	/**
	 * 设置客户端认证验证
	 * 
	 * @param jsonObj
	 * @param Token
	 * @param CommandName
	 * @throws Exception
	 */
	@Override
	public void setClientAuth(JSONObject jsonObj, String Token, String CommandName) throws Exception {
		// Null and empty tokens both become "" so the Token key is always present, because
		// org.json's put drops a key whose value is null. For example, a null token is sent as
		// "Token":"" and a token "abc" is sent unchanged. Callers must call this before adding
		// Data, since every method here relies on it to build the envelope header.
		jsonObj.put("Token", Token == null || "".equals(Token) ? "" : Token);
		// All calls post to the same URL, so CommandName, written as "Service/Method", together
		// with Data is the only thing that tells one request from another.
		jsonObj.put("CommandName", CommandName);
	}

	/**
	 * 保存缓存
	 * 
	 * @param funId
	 * @param json
	 */
	private synchronized void saveOrUpdateData(final int funId, final String json) {
		// The reply is cached only when the network is available and Utils.isCheck accepts the
		// text. When either check fails nothing is written, so the last cached copy under the same
		// key stays in place for offline reads.
		if (NetworkUtil.isNetworkAvailable(ApplicationData.getInstance()) && Utils.isCheck(json)) {// 网络存在时才去存储
			// Each cache record pairs the numeric key (entityId) with the raw reply text
			// (information), so a reader can parse it again with the same pojo class.
			final UnitBean bean = new UnitBean();
			bean.entityId = funId;
			bean.information = json;
			// The database insert runs on a new thread so the caller returns without waiting for
			// it. The synchronized lock covers only building the bean and starting the thread; the
			// insert itself runs later, outside the lock.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// BaseActivity.operater is a static that must already be set up before any
					// caching call, because this thread dereferences it directly.
					BaseActivity.operater.insertData(bean);
				}
			}).start();
		}
	}

	/**
	 * Sends the client's public key under Data.PublicKey, authenticated with Constants.GUID. The
	 * raw reply is logged and mapped to ExchangePublicKeyDTO. Any network or parse failure
	 * propagates to the caller as an Exception.
	 */
	@Override
	public ExchangePublicKeyDTO exchangePublicKey(String clientPublicKey) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ExchangePublicKeyService/ExchangePublicKey");
		JSONObject content = new JSONObject();
		content.put("PublicKey", clientPublicKey);
		jsonObj.put("Data", content);

		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ExchangePublicKeyDTO.class);
	}

	/**
	 * Copies LoginName, Password and ValidateCode from the given user into Data. The reply is
	 * parsed into a new User object, so the argument itself is left unchanged. A null field is
	 * left out of Data because org.json drops null values.
	 */
	@Override
	public User login(User user) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "LoginService/Login");

		JSONObject content = new JSONObject();
		content.put("LoginName", user.LoginName);
		content.put("Password", user.Password);
		content.put("ValidateCode", user.ValidateCode);

		jsonObj.put("Data", content);

		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		return JSON.parseObject(json, User.class);
	}

	/**
	 * Asks for the login captcha. Data is sent as an empty object because every request here
	 * carries a Data key, even when it has no fields.
	 */
	@Override
	public ValidateCodeImage getLoginValidateCode() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "LoginService/GetLoginValidateCode");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		return JSON.parseObject(json, ValidateCodeImage.class);
	}

	/**
	 * The only method that authenticates with a caller-supplied token (userData.Token) instead of
	 * Constants.GUID, so the token must be set on userData before the call.
	 */
	@Override
	public OnlineRegist onlineRegist(UserData userData) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, userData.Token, "LoginService/OnlineRegist");
		JSONObject content = new JSONObject();
		String atInfo = "";
		String atHref = "";
		// Without a location, both AtInfo and AtHref are sent as empty strings rather than being
		// left out.
		if (userData.location != null) {
			// Longitude comes first, joined by a comma. For example, longitude 116.4 and latitude
			// 39.9 give "116.4,39.9".
			atInfo = userData.location.longitude + "," + userData.location.latitude;
			atHref = userData.location.address;
		}
		content.put("AtInfo", atInfo);
		content.put("AtHref", atHref);
		// IsMobileDevice is always sent as true from this client.
		content.put("IsMobileDevice", true);

		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);

		LoggerUtil.d("req", "json:>>>" + json);

		return JSON.parseObject(json, OnlineRegist.class);
	}

	/**
	 * Registers a new account. Unlike most calls, the fields are nested one level deeper, as
	 * Data.UserRegister, rather than sitting directly in Data. A null RecommendId or ValidateCode
	 * is left out of the object because org.json drops null values.
	 */
	@Override
	public UserRegister userRegister(UserRegister entity) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "UserRegisterService/UserRegister");
		JSONObject content = new JSONObject();
		JSONObject uReg = new JSONObject();
		uReg.put("PhoneNumber", entity.PhoneNumber);
		uReg.put("UserName", entity.UserName);
		uReg.put("Password", entity.Password);
		uReg.put("SmsCode", entity.SmsCode);
		uReg.put("ValidateCode", entity.ValidateCode);
		uReg.put("RecommendId", entity.RecommendId);

		// Sets the extra wrapper key that makes the nesting Data → UserRegister → fields.
		content.put("UserRegister", uReg);
		jsonObj.put("Data", content);

		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);

		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, UserRegister.class);
	}

	/**
	 * Fetches the registration captcha with an empty Data object. It logs the reply and parses it
	 * into the same ValidateCodeImage type that the login captcha call uses.
	 */
	@Override
	public ValidateCodeImage getRegValidateCode() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "UserRegisterService/GetUserRegisterValidateCode");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);

		LoggerUtil.d("req", "json:>>>" + json);

		return JSON.parseObject(json, ValidateCodeImage.class);
	}

	/**
	 * Sends the phone number as PhoneNumber and returns the server's verdict as DectionMobileSC.
	 */
	@Override
	public DectionMobileSC checkUserRegisterMobile(String mobile) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "UserRegisterService/CheckUserRegisterMobile");
		JSONObject content = new JSONObject();
		content.put("PhoneNumber", mobile);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, DectionMobileSC.class);
	}

	/**
	 * Logs out the session identified only by Constants.GUID. Data is empty.
	 */
	@Override
	public CommonEntity loginOut() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "LoginService/LoginOut");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Sends the phone number and activation code together. The reply is parsed into a new
	 * ActivateMobile rather than filling in the argument.
	 */
	@Override
	public ActivateMobile activationCode(ActivateMobile entity) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "UserRegisterService/ActivationAccount");
		JSONObject content = new JSONObject();
		content.put("PhoneNumber", entity.PhoneNumber);
		content.put("ActivationCode", entity.ActivationCode);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ActivateMobile.class);
	}

	/**
	 * Sends the pay password along with the activation code taken from the same entity. No phone
	 * number is included, so the server side must tie the request to the session token.
	 */
	@Override
	public PayPasswordSet setPayPassword(PayPasswordSet entity) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "UserRegisterService/SetPayPassword");
		JSONObject content = new JSONObject();
		content.put("PayPassword", entity.PayPassword);
		content.put("ActivationCode", entity.ActivationCode);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, PayPasswordSet.class);
	}

	/**
	 * Requests an activation code for the given phone number under
	 * UserRegisterService/GetActivationCode.
	 */
	@Override
	public ActivateMobile getActivationCode(String mobile) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "UserRegisterService/GetActivationCode");
		JSONObject content = new JSONObject();
		content.put("PhoneNumber", mobile);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		// Logs a fixed message rather than the reply body, unlike its sibling methods.
		LoggerUtil.d(TAG, "ActivationCode requested");
		return JSON.parseObject(json, ActivateMobile.class);
	}

	/**
	 * Captcha for the password-recovery flow. It is a different command from the login and
	 * registration captchas but uses the same ValidateCodeImage reply type.
	 */
	@Override
	public ValidateCodeImage getForgetValidateCode() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "FindPasswordService/GetImageValidateCode");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		return JSON.parseObject(json, ValidateCodeImage.class);
	}

	/**
	 * First step of password recovery. It sends the phone number with the image captcha text.
	 */
	@Override
	public FindPassword findPassword(FindPassword entity) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "FindPasswordService/FindPassword");
		JSONObject content = new JSONObject();
		content.put("PhoneNumber", entity.PhoneNumber);
		content.put("ValidateCode", entity.ValidateCode);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, FindPassword.class);
	}

	/**
	 * Requests an SMS code with an empty Data object. Which phone receives it is not sent from
	 * here, so it rests on the session established by findPassword under the same token.
	 */
	@Override
	public SMSValidateCode getSMSValidateCode() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "FindPasswordService/GetSMSValidateCode");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, SMSValidateCode.class);
	}

	/**
	 * Confirms the SMS code under the key SMSValidateCode.
	 */
	@Override
	public ConfirmSMSValidate confirmSMSValidateCode(String code) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "FindPasswordService/ConfirmSMSValidateCode");
		JSONObject content = new JSONObject();
		content.put("SMSValidateCode", code);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ConfirmSMSValidate.class);
	}

	/**
	 * Final step of recovery under FindPasswordService/ResetPassword.
	 */
	@Override
	public ResetPassword resetPassword(String password) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "FindPasswordService/ResetPassword");
		JSONObject content = new JSONObject();
		content.put("Password", password);
		// The same value fills both Password and RepeatPassword, so the server's match check
		// always passes for input coming through this method.
		content.put("RepeatPassword", password);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ResetPassword.class);
	}

	/**
	 * Retrieves summary order counts for the session with an empty Data object.
	 */
	@Override
	public OrderSummary getOrderSummary() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "OrderService/GetOrderSummary");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, OrderSummary.class);
	}

	/**
	 * Pages through buyer orders. OrderType filters the list, and pageIndex is passed through
	 * unchanged, so the caller decides whether paging starts at 0 or 1.
	 */
	@Override
	public Order getBuyerOrderList(int orderType, int pageIndex) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerOrderService/GetBuyerOrderList");
		JSONObject content = new JSONObject();
		content.put("OrderType", orderType);
		content.put("PageIndex", pageIndex);
		// The page size is always Constants.PAGE_SIZE, so callers cannot request a different count
		// per call.
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, Order.class);
	}

	/**
	 * Seller-side counterpart of getBuyerOrderList with the same paging fields. It parses into the
	 * same Order type, so one display path can show either side.
	 */
	@Override
	public Order getSellerOrderList(int orderType, int pageIndex) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "SellerOrderService/GetSellerOrderList");
		JSONObject content = new JSONObject();
		content.put("OrderType", orderType);
		content.put("PageIndex", pageIndex);
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, Order.class);
	}

	/**
	 * Cancels an order by its guid. cancelReason is an int code that is forwarded as is.
	 */
	@Override
	public CommonEntity cancelOrder(String orderGuid, int cancelReason) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerOrderService/CancelOrder");
		JSONObject content = new JSONObject();
		content.put("OrderGuid", orderGuid);
		content.put("CancelReason", cancelReason);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Buyer action that only needs the order guid. The reply is the generic CommonEntity.
	 */
	@Override
	public CommonEntity remindSellerDeliverGoods(String orderGuid) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerOrderService/RemindSellerDeliverGoods");
		JSONObject content = new JSONObject();
		content.put("OrderGuid", orderGuid);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Requests the SMS code that confirmReceiving later needs, so it must be called before
	 * confirmReceiving for the same session.
	 */
	@Override
	public CommonEntity getReceivingSMSValidateCode() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerOrderService/GetReceivingSMSValidateCode");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Confirms receipt of an order, using the SMS code obtained from getReceivingSMSValidateCode.
	 */
	@Override
	public CommonEntity confirmReceiving(String orderGuid, String smsValidateCode) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerOrderService/ConfirmReceiving");
		JSONObject content = new JSONObject();
		content.put("OrderGuid", orderGuid);
		content.put("SMSValidateCode", smsValidateCode);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Seller reminder to pay for one order, sent under SellerOrderService/RemaindBuyerPay.
	 */
	@Override
	public CommonEntity remaindBuyerPay(String orderGuid) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "SellerOrderService/RemaindBuyerPay");
		JSONObject content = new JSONObject();
		content.put("OrderGuid", orderGuid);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Seller reminder to confirm receipt for one order.
	 */
	@Override
	public CommonEntity remaindBuyerReceive(String orderGuid) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "SellerOrderService/RemaindBuyerReceive");
		JSONObject content = new JSONObject();
		content.put("OrderGuid", orderGuid);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * The payload object is named data because the parameter named content holds the evaluation
	 * text here.
	 */
	@Override
	public CommonEntity sellerEvaluation(String orderGuid, String content, int evaluationKind) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "SellerOrderService/SellerEvaluation");
		JSONObject data = new JSONObject();
		data.put("OrderGuid", orderGuid);
		data.put("Content", content);
		// evaluationKind is an int code passed straight through.
		data.put("EvaluationKind", evaluationKind);
		jsonObj.put("Data", data);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * The whole BuyerEvaluationCS is converted by Utils.getJsonObject, so its field names become
	 * the Data keys as that helper produces them.
	 */
	@Override
	public CommonEntity buyerEvaluation(BuyerEvaluationCS buyerEvaluation) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerOrderService/BuyerEvaluation");
		jsonObj.put("Data", Utils.getJsonObject(buyerEvaluation));
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Records shipment details for an order. All four text fields go under their own keys, and a
	 * null remark is left out because org.json drops null values.
	 */
	@Override
	public CommonEntity sellerDeliverGoods(String orderGuid, String companyName, String phoneNumber, String invoiceNumber, String remark) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "SellerOrderService/SellerDeliverGoods");
		JSONObject content = new JSONObject();
		content.put("OrderGuid", orderGuid);
		content.put("CompanyName", companyName);
		content.put("PhoneNumber", phoneNumber);
		content.put("InvoiceNumber", invoiceNumber);
		content.put("Remark", remark);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Requests the SMS code needed to spend balance. getOrderSmsCode sends this same command but
	 * parses the reply into ResponseData.
	 */
	@Override
	public CommonEntity getUseBalaceAmtSmsValidateCode() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerOrderService/GetUseBalaceAmtSmsValidateCode");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Buyer view of one order's detail, keyed by OrderGuid.
	 */
	@Override
	public OrderDetail getBuyerOrderDetail(String orderGuid) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "OrderService/GetBuyerOrderDetail");
		JSONObject content = new JSONObject();
		content.put("OrderGuid", orderGuid);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, OrderDetail.class);
	}

	/**
	 * Seller view of the same order detail. It differs from the buyer view only in CommandName.
	 */
	@Override
	public OrderDetail getSellerOrderDetail(String orderGuid) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "OrderService/GetSellerOrderDetail");
		JSONObject content = new JSONObject();
		content.put("OrderGuid", orderGuid);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, OrderDetail.class);
	}

	/**
	 * Builds Data from the CreateOrderCS object in one step. orderProduct sends the same
	 * CreateOrder command but builds the fields by hand.
	 */
	@Override
	public CreateOrderSC createOrder(CreateOrderCS createOrder) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerOrderService/CreateOrder");
		jsonObj.put("Data", Utils.getJsonObject(createOrder));
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CreateOrderSC.class);
	}

	/**
	 * Returns the cart for the session token. Data is empty.
	 */
	@Override
	public ShoppingCartListSC getShoppingCartList() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShoppingCartService/GetShoppingCartList");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ShoppingCartListSC.class);
	}

	/**
	 * Sets one cart line's quantity, keyed by SKUID in upper case. refreshShopping sends an
	 * identical request but parses the reply as ShoppingCS.
	 */
	@Override
	public UpdateShoppingCartItemSC updateShoppingCartItem(int quantity, int skuId) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShoppingCartService/UpdateShoppingCartItem");
		JSONObject content = new JSONObject();
		content.put("Quantity", quantity);
		content.put("SKUID", skuId);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, UpdateShoppingCartItemSC.class);
	}

	/**
	 * The items to delete travel as one string under DeleteItems, not as a JSON array, so any
	 * separator format is up to the caller.
	 */
	@Override
	public CommonEntity deleteShoppingCartItems(String deleteItems) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShoppingCartService/DeleteShoppingCartItems");
		JSONObject content = new JSONObject();
		content.put("DeleteItems", deleteItems);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Fetches favorite counts with an empty Data object.
	 */
	@Override
	public FavoriteCountSC getFavoriteCount() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ProductFavoriteService/GetFavoriteCount");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, FavoriteCountSC.class);
	}

	/**
	 * Adds one SKU to product favorites. The key here is SkuId in mixed case, unlike the cart
	 * calls' SKUID.
	 */
	@Override
	public AddProductFavoriteSC addProductFavorite(int skuId) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ProductFavoriteService/AddProductFavoriteList");
		JSONObject content = new JSONObject();
		content.put("SkuId", skuId);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, AddProductFavoriteSC.class);
	}

	/**
	 * Removes a single product favorite. It reuses AddProductFavoriteSC as its reply type.
	 */
	@Override
	public AddProductFavoriteSC removeProductFavorite(int skuId) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ProductFavoriteService/RemoveProductFavoriteList");
		JSONObject content = new JSONObject();
		content.put("SkuId", skuId);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, AddProductFavoriteSC.class);
	}

	/**
	 * skuIds must not be null, because the loop dereferences it. An empty list sends an empty
	 * SkuIdList array.
	 */
	@Override
	public AddProductFavoriteSC removeProductFavoriteMuti(List<Integer> skuIds) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ProductFavoriteService/RemoveMutiProductFavorite");
		JSONObject content = new JSONObject();
		JSONArray array = new JSONArray();
		// Copies the ids in list order. For example, [5, 9] becomes "SkuIdList":[5,9].
		for (Integer i : skuIds) {
			array.put(i);
		}
		content.put("SkuIdList", array);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, AddProductFavoriteSC.class);
	}

	/**
	 * Favorites a shop by its numeric PerID under ShopFavoriteService/AddFavShop. favShop does a
	 * similar thing by guid through a different service.
	 */
	@Override
	public AddProductFavoriteSC addStoreFavorite(int PerID) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopFavoriteService/AddFavShop");
		JSONObject content = new JSONObject();
		content.put("PerID", PerID);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, AddProductFavoriteSC.class);
	}

	/**
	 * Removes one shop favorite by PerID.
	 */
	@Override
	public AddProductFavoriteSC removeStoreFavorite(int PerID) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopFavoriteService/DeleteFavShopSingle");
		JSONObject content = new JSONObject();
		content.put("PerID", PerID);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, AddProductFavoriteSC.class);
	}

	/**
	 * perIDs must not be null. The ids go out in order under ShopIdList, and an empty list sends
	 * an empty array.
	 */
	@Override
	public AddProductFavoriteSC removeMutiShopFavorite(List<Integer> perIDs) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopFavoriteService/RemoveMutiShopFavorite");
		JSONObject content = new JSONObject();
		JSONArray array = new JSONArray();
		for (Integer i : perIDs) {
			array.put(i);
		}
		content.put("ShopIdList", array);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, AddProductFavoriteSC.class);
	}

	/**
	 * The new password key is sent as lower-case newPassword, next to OldPassword, matching the
	 * pojo field names exactly.
	 */
	@Override
	public ModifyPassword modifyPassWord(ModifyPassword modifyPassword) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "FindPasswordService/ChangePassword");
		JSONObject content = new JSONObject();
		content.put("OldPassword", modifyPassword.OldPassword);
		content.put("newPassword", modifyPassword.newPassword);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ModifyPassword.class);
	}

	/**
	 * Paged favorite shops, PAGE_SIZE items per page.
	 */
	@Override
	public FavoriteShopSC getPagedFavoriteShopList(int pageIndex) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopFavoriteService/GetPagedFavoriteShop");
		JSONObject content = new JSONObject();
		content.put("PageIndex", pageIndex);
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, FavoriteShopSC.class);
	}

	/**
	 * Paged favorite products with the same paging fields as the shop list.
	 */
	@Override
	public FavoriteProductSC getProductFavoriteList(int pageIndex) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ProductFavoriteService/GetProductFavoriteList");
		JSONObject content = new JSONObject();
		content.put("PageIndex", pageIndex);
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, FavoriteProductSC.class);
	}

	/**
	 * Search-key suggestions. TopNum is fixed at Constants.HOT_COUNT, so the number of suggestions
	 * is not set per call.
	 */
	@Override
	public McodePromptSC mcodePrompt(String searchKey) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "SearchService/McodePrompt");
		JSONObject content = new JSONObject();
		content.put("SearchKey", searchKey);
		content.put("TopNum", Constants.HOT_COUNT);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, McodePromptSC.class);
	}

	/**
	 * Serializes the whole SearchProductCS as Data, so any search criteria live on that object.
	 */
	@Override
	public SearchProductSC searchProduct(SearchProductCS searchProductCS) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "SearchService/SearchProduct");
		jsonObj.put("Data", Utils.getJsonObject(searchProductCS));
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, SearchProductSC.class);
	}

	/**
	 * Shop search by key and class id, sent as M_ClassID, with fixed page size.
	 */
	@Override
	public SearchShopsSC searchShops(String searchKey, int m_ClassID, int pageIndex) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "SearchService/SearchShops");
		JSONObject content = new JSONObject();
		content.put("SearchKey", searchKey);
		content.put("M_ClassID", m_ClassID);
		content.put("PageIndex", pageIndex);
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, SearchShopsSC.class);
	}

	/**
	 * Fetches MCodexs info with an empty Data object.
	 */
	@Override
	public MCodexsResultSC getMCodexsInfo() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "MCodexService/GetMCodexsInfo");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, MCodexsResultSC.class);
	}

	/**
	 * Uses the same McodePromptSC reply type as mcodePrompt, so hot keys and typed suggestions
	 * share one display model.
	 */
	@Override
	public McodePromptSC getHotSearchKey() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "SearchService/GetHotSearchKey");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, McodePromptSC.class);
	}

	/**
	 * Public shop page lookup, keyed by the string guid PerID_g.
	 */
	@Override
	public ShowShopInfo showShopInfo(String perID_g) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopShowService/ShowShopInfo");
		JSONObject content = new JSONObject();
		content.put("PerID_g", perID_g);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ShowShopInfo.class);
	}

	/**
	 * Same ShowShopInfo reply as showShopInfo, but sent through ShopManageService.
	 */
	@Override
	public ShowShopInfo getManageShopInfo(String perID_g) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopManageService/ShowShopInfo");
		JSONObject content = new JSONObject();
		// PerID_g is added only when Utils.isCheck accepts it. Otherwise Data goes out empty and
		// the server has only the token to pick the shop.
		if (Utils.isCheck(perID_g)) {
			content.put("PerID_g", perID_g);
		}
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ShowShopInfo.class);
	}

	/**
	 * Sends the whole ShopManageInfoCS as Data.
	 */
	@Override
	public CommonEntity editeShopInfo(ShopManageInfoCS shopManageInfoCS) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopManageService/EditeShopInfo");
		jsonObj.put("Data", Utils.getJsonObject(shopManageInfoCS));
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Request paging and filters come from ShowShopProsCS via Utils.getJsonObject.
	 */
	@Override
	public ShowShopProsSC showShopPros(ShowShopProsCS shopProsCS) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopShowService/ShowShopPros");
		jsonObj.put("Data", Utils.getJsonObject(shopProsCS));
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ShowShopProsSC.class);
	}

	/**
	 * Retrieves shop MCodes for a shop guid.
	 */
	@Override
	public ShopMCodeSC getShopMCodes(String perID_g) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopShowService/GetShopMCodes");
		JSONObject content = new JSONObject();
		content.put("PerID_g", perID_g);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ShopMCodeSC.class);
	}

	/**
	 * Favorites a shop by guid through ShopShowService.
	 */
	@Override
	public CommonEntity favShop(String perID_g) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopShowService/FavShop");
		JSONObject content = new JSONObject();
		content.put("PerID_g", perID_g);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Paged IM contact list with fixed page size.
	 */
	@Override
	public ImContractsInfoSC getImContractsInfo(int pageIndex) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ImService/GetContractList");
		JSONObject content = new JSONObject();
		content.put("PageIndex", pageIndex);
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ImContractsInfoSC.class);
	}

	/**
	 * Deletes a contact by ContactIMUID. The reply type carries the CS suffix.
	 */
	@Override
	public ImContractDelCS deleteImContract(String contactIMUID) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ImService/DeleteImContact");
		JSONObject content = new JSONObject();
		content.put("ContactIMUID", contactIMUID);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ImContractDelCS.class);
	}

	/**
	 * Unread IM messages. SortType is forwarded unchanged alongside the paging fields.
	 */
	@Override
	public ImMsgNotReadSC getImMsgNotRead(int pageIndex, int SortType) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ImService/GetNotReceiveMessage");
		JSONObject content = new JSONObject();
		content.put("PageIndex", pageIndex);
		content.put("SortType", SortType);
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ImMsgNotReadSC.class);
	}

	/**
	 * Message history with one contact. The time bounds are sent as strings exactly as given, so
	 * their format is the caller's responsibility.
	 */
	@Override
	public ImMsgHistorySC getImMsgHistory(String muid, int pageIndex, String BeginTime, String EndTime) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ImService/GetMessageHistory");
		JSONObject content = new JSONObject();
		content.put("ContactIMUID", muid);
		content.put("BeginTime", BeginTime);
		content.put("EndTime", EndTime);
		content.put("PageIndex", pageIndex);
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ImMsgHistorySC.class);
	}

	/**
	 * Sends only the receiver and message text. MsgId stays local and is never put in the request.
	 */
	@Override
	public ImSendMsgCS sendMsg(ImSendMsgCS sendMsg) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ImService/SendImMessage");
		JSONObject content = new JSONObject();
		content.put("ReceivePersonIMUID", sendMsg.ReceivePersonIMUID);
		content.put("Message", sendMsg.Message);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		// The reply comes back as the same type as the request.
		ImSendMsgCS result = JSON.parseObject(json, ImSendMsgCS.class);
		if (result != null) {
			// Copies the receiver and the local MsgId onto the parsed reply so the caller can
			// match it to the message it sent.
			result.ReceivePersonIMUID = sendMsg.ReceivePersonIMUID;
			result.MsgId = sendMsg.MsgId;
		}
		// If parsing yields null, the original request object is returned instead, so the caller
		// always gets a non-null object back.
		return result != null ? result : sendMsg;
	}

	/**
	 * Acknowledges received messages from one sender.
	 */
	@Override
	public ImMsgSureCS sureMsg(ImMsgSureCS sureMsg) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ImService/HasReceivedMessage");
		JSONObject content = new JSONObject();
		content.put("SenderIMUID", sureMsg.SenderIMUID);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		ImMsgSureCS result = JSON.parseObject(json, ImMsgSureCS.class);
		// Puts the sender id back on the reply so the caller knows which conversation was
		// acknowledged. The parse result is used without a null check.
		result.SenderIMUID = sureMsg.SenderIMUID;
		return result;
	}

	/**
	 * Fetches provinces and herbal markets with an empty Data object.
	 */
	@Override
	public ProductPlaceSC getProvinceAndHerbalsMaket() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "AreaPCAService/GetProvinceAndHerbalsMaket");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ProductPlaceSC.class);
	}

	/**
	 * Looks up an IM user id from a person id and a platform type code.
	 */
	@Override
	public ImGetIMuidCS getIMUID(int personId, int plateformType) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ImService/GetImUserIdByPersonIdAndPlateType");
		JSONObject content = new JSONObject();
		content.put("PersonId", personId);
		content.put("PlateformType", plateformType);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ImGetIMuidCS.class);
	}

	/**
	 * Product statistics for a shop guid.
	 */
	@Override
	public UserProductStaticsSC getUserProductStatics(String perid_g) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopProStatisticsService/GetUserProductStatics");
		JSONObject content = new JSONObject();
		content.put("PerID_g", perid_g);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, UserProductStaticsSC.class);
	}

	/**
	 * Product detail keyed by the SKU guid SkuID_g.
	 */
	@Override
	public ProductDetailCS getProductDetail(String skuID_g) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerProductService/GetProductDetails");
		JSONObject content = new JSONObject();
		content.put("SkuID_g", skuID_g);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ProductDetailCS.class);
	}

	/**
	 * Paged trade records for a product, keyed by its numeric id.
	 */
	@Override
	public ProductTradeRecordSC getProductTradeRecord(int productId, int pageIndex) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerProductService/GetProductTradeRecords");
		JSONObject content = new JSONObject();
		content.put("ProductId", productId);
		content.put("PageIndex", pageIndex);
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ProductTradeRecordSC.class);
	}

	/**
	 * Paged comments. kind is an int filter forwarded as Kind.
	 */
	@Override
	public ProductCommentsSC getProductComments(int productId, int kind, int pageIndex) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerProductService/GetProductComments");
		JSONObject content = new JSONObject();
		content.put("ProductId", productId);
		content.put("Kind", kind);
		content.put("PageIndex", pageIndex);
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ProductCommentsSC.class);
	}

	/**
	 * Same command as getUseBalaceAmtSmsValidateCode, with the reply parsed into ResponseData
	 * instead of CommonEntity.
	 */
	@Override
	public ResponseData getOrderSmsCode() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerOrderService/GetUseBalaceAmtSmsValidateCode");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ResponseData.class);
	}

	/**
	 * Builds the CreateOrder payload field by field from order.Data. order.Data and its item list
	 * must be non-null, or the first access throws.
	 */
	@Override
	public OrderCS orderProduct(OrderCS order) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerOrderService/CreateOrder");
		JSONObject content = new JSONObject();

		content.put("SellerGuid", order.Data.SellerGuid);
		content.put("Freight", order.Data.Freight);
		content.put("BuyerMessage", order.Data.BuyerMessage);
		content.put("AddressId", order.Data.AddressId);
		content.put("OrderTag", order.Data.OrderTag);
		content.put("BalanceAmt", order.Data.BalanceAmt);
		// The balance SMS code goes in next to BalanceAmt, so it has to be fetched first through
		// getOrderSmsCode or getUseBalaceAmtSmsValidateCode.
		content.put("BalanceAmtSMSValidateCode", order.Data.BalanceAmtSMSValidateCode);

		JSONArray ja = new JSONArray();
		// Each line becomes an object with only SkuId, UnitPrice and Quantity. For example, two
		// products produce a two-element CreateOrderItemList, and an empty list produces an empty
		// array.
		for (OrderProduct op : order.Data.CreateOrderItemList) {
			JSONObject js = new JSONObject();
			js.put("SkuId", op.SkuId);
			js.put("UnitPrice", op.UnitPrice);
			js.put("Quantity", op.Quantity);
			ja.put(js);
		}
		content.put("CreateOrderItemList", ja);
		// PayWay is added after the item list. Key order does not matter in a JSON object.
		content.put("PayWay", order.Data.payWay);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, OrderCS.class);
	}

	/**
	 * Reads the buyer's balance with an empty Data object.
	 */
	@Override
	public BalanceCS getBalance() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "BuyerOrderService/GetBuyerBalance");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, BalanceCS.class);
	}

	/**
	 * Same command and payload as updateShoppingCartItem, parsed into ShoppingCS instead.
	 */
	@Override
	public ShoppingCS refreshShopping(int quantity, int skuid) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShoppingCartService/UpdateShoppingCartItem");
		JSONObject content = new JSONObject();
		content.put("Quantity", quantity);
		content.put("SKUID", skuid);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ShoppingCS.class);
	}

	/**
	 * Lists products that passed audit. The productType argument goes out under the key
	 * ProductStats.
	 */
	@Override
	public ShowAuditSuccProductsSC getAuditSuccProdects(int productType, int pageIndex) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopProductManageService/ShowAuditSuccProducts");
		JSONObject content = new JSONObject();
		content.put("ProductStats", productType);
		content.put("PageIndex", pageIndex);
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ShowAuditSuccProductsSC.class);
	}

	/**
	 * Sends ShopProductManageService/ShowAuditIngProducts, with the same ProductStats and paging
	 * fields as the success list.
	 */
	@Override
	public ShowAuditFailProductsSC getAuditFailProdects(int productType, int pageIndex) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopProductManageService/ShowAuditIngProducts");
		JSONObject content = new JSONObject();
		content.put("ProductStats", productType);
		content.put("PageIndex", pageIndex);
		content.put("PerPageCount", Constants.PAGE_SIZE);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ShowAuditFailProductsSC.class);
	}

	/**
	 * Sets a SKU's state code by guid.
	 */
	@Override
	public CommonEntity updateProductState(String skuID_g, int skuState) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopProductManageService/UpdateProductState");
		JSONObject content = new JSONObject();
		content.put("SkuID_g", skuID_g);
		content.put("SkuState", skuState);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Same payload shape as updateProductState, sent under DeleteProductState.
	 */
	@Override
	public CommonEntity deleteProductState(String skuID_g, int skuState) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopProductManageService/DeleteProductState");
		JSONObject content = new JSONObject();
		content.put("SkuID_g", skuID_g);
		content.put("SkuState", skuState);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Fetches all units with an empty Data object.
	 */
	@Override
	public UnitSC getAllUnits() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopProductManageService/GetAllUnits");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, UnitSC.class);
	}

	/**
	 * Publishes a product built from PublishProductCS via Utils.getJsonObject.
	 */
	@Override
	public PublishProductSC publishProduct(PublishProductCS product) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopProductManageService/PublishProduct");
		jsonObj.put("Data", Utils.getJsonObject(product));
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, PublishProductSC.class);
	}

	/**
	 * Image edits travel as the serialized ProductImageCS.
	 */
	@Override
	public ProductImageSC editProductImage(ProductImageCS productImageCS) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ImageRepositoryService/EditProductImage");
		jsonObj.put("Data", Utils.getJsonObject(productImageCS));
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, ProductImageSC.class);
	}

	/**
	 * Sends UploadImageCS under FileUploadService/UpdateImage.
	 */
	@Override
	public UploadImageSC updateImage(UploadImageCS updateImageCS) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "FileUploadService/UpdateImage");
		jsonObj.put("Data", Utils.getJsonObject(updateImageCS));
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, UploadImageSC.class);
	}

	/**
	 * Same request type as updateImage but sent to NFileUploadService/DoUploadFile. Its reply is
	 * logged under the FileUpload tag.
	 */
	@Override
	public UploadImageSC updateFile(UploadImageCS updateCS) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "NFileUploadService/DoUploadFile");
		jsonObj.put("Data", Utils.getJsonObject(updateCS));
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("FileUpload", "json:>>>" + json);
		return JSON.parseObject(json, UploadImageSC.class);
	}

	/**
	 * Deletes an image by its numeric ImgID.
	 */
	@Override
	public CommonEntity deleteImage(int imgID) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ImageRepositoryService/DeleteImage");
		JSONObject content = new JSONObject();
		content.put("ImgID", imgID);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Republishes a product with a new introduction and a default picture id.
	 */
	@Override
	public CommonEntity republishProduct(int productId, int defaultPicId, String introduce) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopProductManageService/RepublishProduct");
		JSONObject content = new JSONObject();
		content.put("ProductId", productId);
		content.put("Introduce", introduce);
		content.put("DefaultPicId", defaultPicId);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Sends UpdateProductSkuCS as Data.
	 */
	@Override
	public CommonEntity updateProductSku(UpdateProductSkuCS updateProductSkuCS) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "ShopProductManageService/UpdateProductSku");
		jsonObj.put("Data", Utils.getJsonObject(updateProductSkuCS));
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * The type argument is sent as ReceiveFlg.
	 */
	@Override
	public AddressDefaultSC getDefaultAddress(int type) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "AddressService/GetDefauleAddress");
		JSONObject content = new JSONObject();
		content.put("ReceiveFlg", type);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, AddressDefaultSC.class);
	}

	/**
	 * Reads the app configuration list with an empty Data object.
	 */
	@Override
	public SettingInfoSC getSettingInfo() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "AppConfigService/GetAppConfigList");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, SettingInfoSC.class);
	}

	/**
	 * Updates one config entry. Its three fields are nested under Data.AppConfigItem.
	 */
	@Override
	public SettingInfoCS updateSettingInfo(SettingEntity setting) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "AppConfigService/SetAppConfig");
		JSONObject content = new JSONObject();
		content.put("ConfigKey", setting.ConfigKey);
		content.put("ConfigDataType", setting.ConfigDataType);
		content.put("ConfigValue", setting.ConfigValue);
		// This wrapper adds the AppConfigItem level, so the shape is Data → AppConfigItem →
		// ConfigKey, ConfigDataType, ConfigValue.
		JSONObject dd = new JSONObject();
		dd.put("AppConfigItem", content);
		jsonObj.put("Data", dd);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, SettingInfoCS.class);
	}

	/**
	 * The only method besides getHotMCodexs with an offline path. It reads and writes the cache
	 * under key 1000.
	 */
	@Override
	public AdvertiseInfoSC getAdvertiseInfo() throws Exception {
		// 无网络时读取本地缓存
		if (!NetworkUtil.isNetworkAvailable(ApplicationData.getInstance())) {
			// Offline, no request is made and the reply is rebuilt from the cached text. With
			// nothing cached, the result depends on what getEntryData returns.
			return JSON.parseObject(StoreViewDatas.getEntryData(1000), AdvertiseInfoSC.class);
		}
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "IndexAdverService/GetAdvertiseInfo");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		// Caching starts before parsing. The write happens on a background thread and is skipped
		// when the checks in saveOrUpdateData fail.
		saveOrUpdateData(1000, json);
		return JSON.parseObject(json, AdvertiseInfoSC.class);
	}

	/**
	 * Same offline-first pattern as getAdvertiseInfo, using cache key 1001.
	 */
	@Override
	public HotMCodexsSC getHotMCodexs() throws Exception {
		// 无网络时读取本地缓存
		if (!NetworkUtil.isNetworkAvailable(ApplicationData.getInstance())) {
			// The offline branch reads key 1001, the same key the online branch writes below.
			return JSON.parseObject(StoreViewDatas.getEntryData(1001), HotMCodexsSC.class);
		}
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "IndexAdverService/GetHotMCodexs");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		// Stores the raw reply under 1001 so a later offline call can parse it again.
		saveOrUpdateData(1001, json);
		return JSON.parseObject(json, HotMCodexsSC.class);
	}

	/**
	 * Products for a special topic, keyed by SpecialCode.
	 */
	@Override
	public SpecialProductSC getSpecialProducts(String specialCode) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "SpecialService/GetSpecialProducts");
		JSONObject content = new JSONObject();
		content.put("SpecialCode", specialCode);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, SpecialProductSC.class);
	}

	/**
	 * Parses into MCodexsResultSC like getMCodexsInfo but sends IndexAdverService/GetMCodexsBase.
	 */
	@Override
	public MCodexsResultSC getMCodexsBase() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "IndexAdverService/GetMCodexsBase");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, MCodexsResultSC.class);
	}

	/**
	 * Area lookup. The level code goes out under PACType and the parent id under PCAId.
	 */
	@Override
	public AreaPCA getAreaPCA(int pacType, int pcaId) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "AreaPCAService/GetAreaPCA");
		JSONObject content = new JSONObject();
		content.put("PACType", pacType);
		content.put("PCAId", pcaId);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, AreaPCA.class);
	}

	/**
	 * Submits feedback text with a client type code.
	 */
	@Override
	public CommonEntity pubFeedBack(int clientType, String description) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "FeedBackService/PubFeedBack");
		JSONObject content = new JSONObject();
		content.put("ClientType", clientType);
		content.put("Description", description);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

	/**
	 * Reads the address list with an empty Data object.
	 */
	@Override
	public AddressData getAddressList() throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "AddressService/GetAddressList");
		JSONObject content = new JSONObject();
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, AddressData.class);
	}

	/**
	 * Sends the same fields as updateAddress except AddID, which a new address does not have yet.
	 */
	@Override
	public UpdateAddrCS addNewAddress(Address address) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "AddressService/AddNewAddress");
		JSONObject content = new JSONObject();
		content.put("LinkMan", address.LinkMan);
		content.put("Postcode", address.Postcode);
		content.put("Mobile", address.Mobile);
		content.put("TEL", address.TEL);
		content.put("Address", address.Address);
		content.put("AddressID", address.AddressID);
		content.put("AddFlag", address.AddFlag);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, UpdateAddrCS.class);
	}

	/**
	 * Deletes an address by its AddID.
	 */
	@Override
	public UpdateAddrCS deleteAddress(int addID) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "AddressService/DeleteAddress");
		JSONObject content = new JSONObject();
		content.put("AddID", addID);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, UpdateAddrCS.class);
	}

	/**
	 * Sets the sending and receiving default addresses in one call.
	 */
	@Override
	public UpdateAddrCS setDefauleAddress(int sendAddID, int recivedAddID) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "AddressService/SetDefauleAddress");
		JSONObject content = new JSONObject();
		content.put("SendAddID", sendAddID);
		content.put("RecivedAddID", recivedAddID);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, UpdateAddrCS.class);
	}

	/**
	 * Identified by AddID. AddressID is a separate field that both this method and addNewAddress
	 * send.
	 */
	@Override
	public UpdateAddrCS updateAddress(Address address) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "AddressService/UpdateAddress");
		JSONObject content = new JSONObject();
		content.put("AddID", address.AddID);
		content.put("LinkMan", address.LinkMan);
		content.put("Postcode", address.Postcode);
		content.put("Mobile", address.Mobile);
		content.put("TEL", address.TEL);
		content.put("Address", address.Address);
		content.put("AddressID", address.AddressID);
		content.put("AddFlag", address.AddFlag);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, UpdateAddrCS.class);
	}

	/**
	 * Records location and action type. Longitude and latitude are sent as JSON numbers, with the
	 * position text beside them.
	 */
	@Override
	public CommonEntity recordMobileGeographic(int classID, int operateType, double longitude, double latitude, String position) throws Exception {
		JSONObject jsonObj = new JSONObject();
		setClientAuth(jsonObj, Constants.GUID, "GeographicService/RecordMobileGeographic");
		JSONObject content = new JSONObject();
		content.put("ClassID", classID);
		content.put("OperateType", operateType);
		content.put("Latitude", latitude);
		content.put("Longitude", longitude);
		content.put("Position", position);
		jsonObj.put("Data", content);
		String json = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", jsonObj);
		LoggerUtil.d("req", "json:>>>" + json);
		return JSON.parseObject(json, CommonEntity.class);
	}

}
