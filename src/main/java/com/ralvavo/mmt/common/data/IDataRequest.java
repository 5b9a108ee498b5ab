package com.ralvavo.mmt.common.data;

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

import org.json.JSONObject;

public interface IDataRequest {
	/**
	 * 初始化密钥
	 * 
	 * @param data
	 * @param clientId
	 * @param clientSecret
	 * @throws Exception
	 */
	public void setClientAuth(JSONObject data, String clientId, String clientSecret) throws Exception;

	/**
	 * 交换公钥
	 * 
	 * @param clientPublicKey
	 *            客户端公钥
	 * @return
	 * @throws Exception
	 */
	public ExchangePublicKeyDTO exchangePublicKey(String clientPublicKey) throws Exception;

	/**
	 * 用户登录
	 * 
	 * @param user
	 *            用户登录数据
	 * @return 返回用户登录数据
	 * @throws Exception
	 */
	public User login(User user) throws Exception;

	/**
	 * 退出登录
	 * 
	 * @return
	 * @throws Exception
	 */
	public CommonEntity loginOut() throws Exception;

	/**
	 * 用户注册
	 * 
	 * @param register
	 * @return
	 * @throws Exception
	 */
	public UserRegister userRegister(UserRegister register) throws Exception;

	/**
	 * 在线注册
	 * 
	 * @param userData
	 * @throws Exception
	 */
	public OnlineRegist onlineRegist(UserData userData) throws Exception;

	/**
	 * 找回密码
	 * 
	 * @param findPassword
	 * @return
	 * @throws Exception
	 */
	public FindPassword findPassword(FindPassword findPassword) throws Exception;

	/**
	 * 重置密码
	 * 
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public ResetPassword resetPassword(String password) throws Exception;

	/**
	 * 修改密码（登入后修改）
	 * 
	 * @param modifyPassword
	 * @return
	 * @throws Exception
	 */
	public ModifyPassword modifyPassWord(ModifyPassword modifyPassword) throws Exception;

	/**
	 * 设置支付密码
	 * 
	 * @param payPasswordSet
	 * @return
	 * @throws Exception
	 */
	public PayPasswordSet setPayPassword(PayPasswordSet payPasswordSet) throws Exception;

	/**
	 * 获取登录验证码图片
	 * 
	 * @return
	 * @throws Exception
	 */
	public ValidateCodeImage getLoginValidateCode() throws Exception;

	/**
	 * 效验手机是否注册
	 * 
	 * @param mobile
	 * @throws Exception
	 */
	public DectionMobileSC checkUserRegisterMobile(String mobile) throws Exception;

	/**
	 * 获取手机验证码
	 * 
	 * @param mobile
	 * @return
	 * @throws Exception
	 */
	public ActivateMobile getActivationCode(String mobile) throws Exception;

	/**
	 * 更新地址
	 * 
	 * @param article
	 * @return
	 * @throws Exception
	 */
	public UpdateAddrCS updateAddress(Address article) throws Exception;

	/**
	 * 获取地址列表
	 * 
	 * @return
	 * @throws Exception
	 */
	public AddressData getAddressList() throws Exception;

	/**
	 * 查找省市区编号
	 * 
	 * @param provinceId
	 * @param cityId
	 * @return
	 * @throws Exception
	 */
	public AreaPCA getAreaPCA(int provinceId, int cityId) throws Exception;

	/**
	 * 添加新地址
	 * 
	 * @param article
	 * @return
	 * @throws Exception
	 */
	public UpdateAddrCS addNewAddress(Address article) throws Exception;

	/**
	 * 获取默认地址
	 * 
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public AddressDefaultSC getDefaultAddress(int userId) throws Exception;

	/**
	 * 设置默认地址
	 * 
	 * @param addId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public UpdateAddrCS setDefauleAddress(int addId, int userId) throws Exception;

	/**
	 * 删除地址
	 * 
	 * @param addId
	 * @return
	 * @throws Exception
	 */
	public UpdateAddrCS deleteAddress(int addId) throws Exception;

	/**
	 * 获取手机验证码
	 * 
	 * @param activateMobile
	 * @return
	 * @throws Exception
	 */
	public ActivateMobile activationCode(ActivateMobile activateMobile) throws Exception;

	/**
	 * 获取验证码（忘记密码时验证）
	 * 
	 * @return
	 * @throws Exception
	 */
	public ValidateCodeImage getForgetValidateCode() throws Exception;

	/**
	 * 获取验证码（仅用于用户注册）
	 * 
	 * @return
	 * @throws Exception
	 */
	public ValidateCodeImage getRegValidateCode() throws Exception;

	/**
	 * 获取购物车
	 * 
	 * @return
	 * @throws Exception
	 */
	public ShoppingCartListSC getShoppingCartList() throws Exception;

	/**
	 * 添加购物车
	 * 
	 * @param mmtGoodsId
	 * @param quantity
	 * @return
	 * @throws Exception
	 */
	public ShoppingCS refreshShopping(int mmtGoodsId, int quantity) throws Exception;

	/**
	 * 修改购物车数量
	 * 
	 * @param shoppingCartItemId
	 * @param quantity
	 * @return
	 * @throws Exception
	 */
	public UpdateShoppingCartItemSC updateShoppingCartItem(int shoppingCartItemId, int quantity) throws Exception;

	/**
	 * 删除购物车(例如:删除购物车1,2,3)
	 * 
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	public CommonEntity deleteShoppingCartItems(String ids) throws Exception;

	/**
	 * 购买单品
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public OrderCS orderProduct(OrderCS request) throws Exception;

	/**
	 * 购物车立即购买
	 * 
	 * @param orders
	 * @return
	 * @throws Exception
	 */
	public CreateOrderSC createOrder(CreateOrderCS orders) throws Exception;

	/**
	 * 获取我的账户账户金额
	 * 
	 * @return
	 * @throws Exception
	 */
	public BalanceCS getBalance() throws Exception;

	// //////////////////////////////IM接口///////////////////////////////////////////////
	/**
	 * 获取IMUID接口
	 * 
	 * @param userId
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public ImGetIMuidCS getIMUID(int userId, int type) throws Exception;

	/**
	 * 发送消息
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public ImSendMsgCS sendMsg(ImSendMsgCS request) throws Exception;

	/**
	 * 消息接收确认
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public ImMsgSureCS sureMsg(ImMsgSureCS request) throws Exception;

	/**
	 * 获取当前联系人信息
	 * 
	 * @param connectId
	 * @return
	 * @throws Exception
	 */
	public ImContractsInfoSC getImContractsInfo(int connectId) throws Exception;

	/**
	 * 删除联系人
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public ImContractDelCS deleteImContract(String id) throws Exception;

	/**
	 * 获取未读消息
	 * 
	 * @param connectId
	 * @param imUid
	 * @return
	 * @throws Exception
	 */
	public ImMsgNotReadSC getImMsgNotRead(int connectId, int imUid) throws Exception;

	/**
	 * 获取联系人历史
	 * 
	 * @param contractId
	 * @param loadCount
	 * @param start
	 * @param last
	 * @return
	 * @throws Exception
	 */
	public ImMsgHistorySC getImMsgHistory(String contractId, int loadCount, String start, String last)
			throws Exception;

	/**
	 * 获取特有的商品（推荐商品等）
	 * 
	 * @param specialId
	 * @return
	 * @throws Exception
	 */
	public SpecialProductSC getSpecialProducts(String specialId) throws Exception;

	/**
	 * 获取商品详情
	 * 
	 * @param productId
	 *            商品id
	 * @return
	 * @throws Exception
	 */
	public ProductDetailCS getProductDetail(String productId) throws Exception;

	/**
	 * 搜索商品(搜索输入，搜索返回结果)
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public SearchProductSC searchProduct(SearchProductCS request) throws Exception;

	/**
	 * 搜索商铺
	 * 
	 * @param keyWord
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	public SearchShopsSC searchShops(String keyWord, int pageIndex, int pageSize) throws Exception;

	/**
	 * 获取商铺的商品数量统计
	 * 
	 * @param shopId
	 * @return
	 * @throws Exception
	 */
	public UserProductStaticsSC getUserProductStatics(String shopId) throws Exception;

	/**
	 * 获取省份与药材市场
	 * 
	 * @return
	 * @throws Exception
	 */
	public ProductPlaceSC getProvinceAndHerbalsMaket() throws Exception;

	/**
	 * 获取mcode列表
	 * 
	 * @return
	 * @throws Exception
	 */
	public MCodexsResultSC getMCodexsBase() throws Exception;

	/**
	 * 获取mcode分析统计
	 * 
	 * @return
	 * @throws Exception
	 */
	public MCodexsResultSC getMCodexsInfo() throws Exception;

	/**
	 * 获取热点mcode
	 * 
	 * @return
	 * @throws Exception
	 */
	public HotMCodexsSC getHotMCodexs() throws Exception;

	/**
	 * 获取codes
	 * 
	 * @param shopId
	 * @return
	 * @throws Exception
	 */
	public ShopMCodeSC getShopMCodes(String shopId) throws Exception;

	/**
	 * 获取热点搜索
	 * 
	 * @return
	 * @throws Exception
	 */
	public McodePromptSC getHotSearchKey() throws Exception;

	/**
	 * 输入内容获取提示
	 * 
	 * @param searchStr
	 * @return
	 * @throws Exception
	 */
	public McodePromptSC mcodePrompt(String searchStr) throws Exception;

	/**
	 * 获取我喜欢的商品列表
	 * 
	 * @param pageIndex
	 * @return
	 * @throws Exception
	 */
	public FavoriteProductSC getProductFavoriteList(int pageIndex) throws Exception;

	/**
	 * 获取分页店铺列表
	 * 
	 * @param pageIndex
	 * @return
	 * @throws Exception
	 */
	public FavoriteShopSC getPagedFavoriteShopList(int pageIndex) throws Exception;

	/**
	 * 添加商品收藏
	 * 
	 * @param productId
	 * @return
	 * @throws Exception
	 */
	public AddProductFavoriteSC addProductFavorite(int productId) throws Exception;

	/**
	 * 移除商品收藏
	 * 
	 * @param favoriteId
	 * @return
	 * @throws Exception
	 */
	public AddProductFavoriteSC removeProductFavorite(int favoriteId) throws Exception;

	/**
	 * 移除多个商品收藏
	 * 
	 * @param favoriteIds
	 * @return
	 * @throws Exception
	 */
	public AddProductFavoriteSC removeProductFavoriteMuti(List<Integer> favoriteIds) throws Exception;

	/**
	 * 增加店铺收藏
	 * 
	 * @param favoriteId
	 * @return
	 * @throws Exception
	 */
	public AddProductFavoriteSC addStoreFavorite(int favoriteId) throws Exception;

	/**
	 * 收藏店铺
	 * 
	 * @param shopId
	 * @return
	 * @throws Exception
	 */
	public CommonEntity favShop(String shopId) throws Exception;

	/**
	 * 移除店铺收藏
	 * 
	 * @param favoriteId
	 * @return
	 * @throws Exception
	 */
	public AddProductFavoriteSC removeStoreFavorite(int favoriteId) throws Exception;

	/**
	 * 移除多个店铺收藏
	 * 
	 * @param favoriteId
	 * @return
	 * @throws Exception
	 */
	public AddProductFavoriteSC removeMutiShopFavorite(List<Integer> favoriteId) throws Exception;

	/**
	 * 获取商铺商品列表
	 * 
	 * @param shopp
	 * @return
	 * @throws Exception
	 */
	public ShowShopProsSC showShopPros(ShowShopProsCS shopp) throws Exception;

	/**
	 * 修改图片
	 * 
	 * @param image
	 * @return
	 * @throws Exception
	 */
	public UploadImageSC updateImage(UploadImageCS image) throws Exception;

	/**
	 * 上传图片
	 * 
	 * @param image
	 * @return
	 * @throws Exception
	 */
	public UploadImageSC updateFile(UploadImageCS image) throws Exception;

	/**
	 * 获取图片信息
	 * 
	 * @param condition
	 * @return
	 * @throws Exception
	 */
	public ProductImageSC editProductImage(ProductImageCS condition) throws Exception;

	/**
	 * 删除图片
	 * 
	 * @param imageId
	 * @return
	 * @throws Exception
	 */
	public CommonEntity deleteImage(int imageId) throws Exception;

	/**
	 * 查看商铺信息
	 * 
	 * @param shopId
	 * @return
	 * @throws Exception
	 */
	public ShowShopInfo showShopInfo(String shopId) throws Exception;

	/**
	 * 商铺信息管理
	 * 
	 * @param shopId
	 * @return
	 * @throws Exception
	 */
	public ShowShopInfo getManageShopInfo(String shopId) throws Exception;

	/**
	 * 编辑商铺信息
	 * 
	 * @param shopManageInfo
	 * @return
	 * @throws Exception
	 */
	public CommonEntity editeShopInfo(ShopManageInfoCS shopManageInfo) throws Exception;

	/**
	 * 获取商品贸易量（本店铺）
	 * 
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	public ProductTradeRecordSC getProductTradeRecord(int pageIndex, int pageSize) throws Exception;

	/**
	 * 获取商品评论
	 * 
	 * @param productId
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	public ProductCommentsSC getProductComments(int productId, int pageIndex, int pageSize) throws Exception;

	/**
	 * 获取短信验证码
	 * 
	 * @return
	 * @throws Exception
	 */
	public SMSValidateCode getSMSValidateCode() throws Exception;

	/**
	 * 新发布产品
	 * 
	 * @param product
	 * @return
	 * @throws Exception
	 */
	public PublishProductSC publishProduct(PublishProductCS product) throws Exception;

	/**
	 * 获取所有创建的推广信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public AdvertiseInfoSC getAdvertiseInfo() throws Exception;

	/**
	 * 更新产品状态
	 * 
	 * @param productIds
	 * @param status
	 * @return
	 * @throws Exception
	 */
	public CommonEntity updateProductState(String productIds, int status) throws Exception;

	/**
	 * 删除产品
	 * 
	 * @param productIds
	 * @param status
	 * @return
	 * @throws Exception
	 */
	public CommonEntity deleteProductState(String productIds, int status) throws Exception;

	/**
	 * 获取审核成功的产品
	 * 
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	public ShowAuditSuccProductsSC getAuditSuccProdects(int pageIndex, int pageSize) throws Exception;;

	/**
	 * 获取审核失败的产品
	 * 
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	public ShowAuditFailProductsSC getAuditFailProdects(int pageIndex, int pageSize) throws Exception;;

	/**
	 * 重新发布或编辑产品
	 * 
	 * @param productId
	 * @param status
	 * @param remark
	 * @return
	 * @throws Exception
	 */
	public CommonEntity republishProduct(int productId, int status, String remark) throws Exception;

	/**
	 * 编辑产品 更新SKU属性
	 * 
	 * @param updateProductSkuCS
	 * @return
	 * @throws Exception
	 */
	public CommonEntity updateProductSku(UpdateProductSkuCS updateProductSkuCS) throws Exception;

	/**
	 * 获取所有的计量单位
	 * 
	 * @return
	 * @throws Exception
	 */
	public UnitSC getAllUnits() throws Exception;

	/**
	 * 获取收藏数量
	 * 
	 * @return
	 * @throws Exception
	 */
	public FavoriteCountSC getFavoriteCount() throws Exception;

	/**
	 * 获取订单汇总
	 * 
	 * @return
	 * @throws Exception
	 */
	public OrderSummary getOrderSummary() throws Exception;

	/**
	 * 获取买家订单列表
	 * 
	 * @param status
	 * @param pageIndex
	 * @return
	 * @throws Exception
	 */
	public Order getBuyerOrderList(int status, int pageIndex) throws Exception;

	/**
	 * 获取卖家的订单列表
	 * 
	 * @param status
	 * @param pageIndex
	 * @return
	 * @throws Exception
	 */
	public Order getSellerOrderList(int status, int pageIndex) throws Exception;

	/**
	 * 获取买家订单详情
	 * 
	 * @param orderId
	 * @return
	 * @throws Exception
	 */
	public OrderDetail getBuyerOrderDetail(String orderId) throws Exception;

	/**
	 * 获取卖家订单详情
	 * 
	 * @param orderId
	 * @return
	 * @throws Exception
	 */
	public OrderDetail getSellerOrderDetail(String orderId) throws Exception;

	/**
	 * 取消订单
	 * 
	 * @param orderId
	 * @param reason
	 * @return
	 * @throws Exception
	 */
	public CommonEntity cancelOrder(String orderId, int reason) throws Exception;

	/**
	 * 确认收货
	 * 
	 * @param orderId
	 * @param validateCode
	 * @return
	 * @throws Exception
	 */
	public CommonEntity confirmReceiving(String orderId, String validateCode) throws Exception;

	/**
	 * 提醒买家付款
	 * 
	 * @param orderId
	 * @return
	 * @throws Exception
	 */
	public CommonEntity remaindBuyerPay(String orderId) throws Exception;

	/**
	 * 提醒卖家发货
	 * 
	 * @param orderId
	 * @return
	 * @throws Exception
	 */
	public CommonEntity remindSellerDeliverGoods(String orderId) throws Exception;

	/**
	 * 提醒买家收货
	 * 
	 * @param orderId
	 * @return
	 * @throws Exception
	 */
	public CommonEntity remaindBuyerReceive(String orderId) throws Exception;

	/**
	 * 买家评论
	 * 
	 * @param buyerEvaluationCS
	 * @return
	 * @throws Exception
	 */
	public CommonEntity buyerEvaluation(BuyerEvaluationCS buyerEvaluationCS) throws Exception;

	/**
	 * 卖家评论
	 * 
	 * @param orderId
	 * @param remark
	 * @param star
	 * @return
	 * @throws Exception
	 */
	public CommonEntity sellerEvaluation(String orderId, String remark, int star) throws Exception;

	/**
	 * 卖家发货
	 * 
	 * @param orderId
	 * @param expressCompany
	 * @param expressNo
	 * @param consignee
	 * @param tel
	 * @return
	 * @throws Exception
	 */
	public CommonEntity sellerDeliverGoods(String orderId, String expressCompany, String expressNo, String consignee,
			String tel) throws Exception;

	/**
	 * 获取订单短信验证码
	 * 
	 * @return
	 * @throws Exception
	 */
	public ResponseData getOrderSmsCode() throws Exception;

	/**
	 * 验证收货用到
	 * 
	 * @return
	 * @throws Exception
	 */
	public CommonEntity getReceivingSMSValidateCode() throws Exception;

	/**
	 * 用于使用余额发送验证码
	 * 
	 * @return
	 * @throws Exception
	 */
	public CommonEntity getUseBalaceAmtSmsValidateCode() throws Exception;

	/**
	 * 反馈
	 * 
	 * @param userId
	 * @param desc
	 * @return
	 * @throws Exception
	 */
	public CommonEntity pubFeedBack(int userId, String desc) throws Exception;

	/**
	 * 校验短信验证码
	 * 
	 * @param codeValue
	 * @return
	 * @throws Exception
	 */
	public ConfirmSMSValidate confirmSMSValidateCode(String codeValue) throws Exception;

	/**
	 * 获取设置信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public SettingInfoSC getSettingInfo() throws Exception;

	/**
	 * 设置信息
	 * 
	 * @param settingEntity
	 * @return
	 * @throws Exception
	 */
	public SettingInfoCS updateSettingInfo(SettingEntity settingEntity) throws Exception;

	/**
	 * 记录手机轨迹
	 * 
	 * @param userId
	 * @param appId
	 * @param lat
	 * @param lng
	 * @param address
	 * @return
	 * @throws Exception
	 */
	public CommonEntity recordMobileGeographic(int userId, int appId, double lat, double lng, String address)
			throws Exception;
}
