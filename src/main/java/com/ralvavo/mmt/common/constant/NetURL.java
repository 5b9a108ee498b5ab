/*
 * Supplies the network addresses the app calls: one base host URL, two handler URLs built from it,
 * and a long list of relative Service/Method paths that name individual server operations. The
 * relative paths carry no host and are not joined to the base here, so the code that sends a
 * request must combine them. All fields are compile-time constant strings, so Java inlines them
 * into the classes that use them, and those classes must be recompiled after a value changes.
 */
package com.ralvavo.mmt.common.constant;

public final class NetURL {
      //共有管道地址
    public final static String SERVER_IP="http://android.shop.example/";//线上服务器地址
    public final static String SERVER_URI = SERVER_IP+"RequestAjax.ashx";
    /**
     * Targets a second handler on the same host, LongPollingAjax.ashx, rather than
     * RequestAjax.ashx.
     */
    public final static String MESSAGE_URI = SERVER_IP+"LongPollingAjax.ashx";   
    /**
     * Uses the NFileUploadService prefix, a different service from the FileUploadService that
     * UPDATE_IMAGE requests.
     */
    public final static String UPDATE_LOG = "NFileUploadService/DoUploadFile";
    public final static String MESSAGE_LONG_LINK = "LongPollingService/LongPolling";
    public final static String EXCHANGE_PUBLICKEY = "ExchangePublicKeyService/ExchangePublicKey";
    //接口
    public final static String USER_REGISTER = "UserRegisterService/UserRegister";
    public final static String CHECK_USER_REGISTER_MOBILE = "UserRegisterService/CheckUserRegisterMobile";
    public final static String GET_REG_VALIDATE_CODE = "UserRegisterService/GetUserRegisterValidateCode";//注册获取验证码
    public final static String GET_ACTIVATION_CODE = "UserRegisterService/GetActivationCode";//获取激活码
    public final static String ACTIVATION_ACCOUNT = "UserRegisterService/ActivationAccount";//激活账户
    public final static String SET_PAY_PASSWORD = "UserRegisterService/SetPayPassword";//设置提款密码
    /**
     * Although listed among the registration paths, this one addresses ImService, not
     * UserRegisterService.
     */
    public final static String GET_IMUID = "ImService/GetImUserIdByPersonIdAndPlateType";//IM uid
    
    public final static String LOGIN = "LoginService/Login";//登录
    public final static String ONLINE_REGIST = "LoginService/OnlineRegist";//在线注册
    /**
     * Unlike the entries around it, this is a full URL with its own host written out rather than
     * built from SERVER_IP, so moving the server by editing SERVER_IP leaves this address
     * unchanged.
     */
    public final static String VERSION_UPGRADE="http://android.shop.example/app_upgrade.js";//版本升级
    public final static String GET_SMS_VALIDATE_CODE = "FindPasswordService/GetSMSValidateCode";//获取短信验证码
    public final static String RESET_PASSWORD = "FindPasswordService/ResetPassword";//重置密码
    public final static String CONFIRM_SMS_VALIDATE_CODE = "FindPasswordService/ConfirmSMSValidateCode";// 判断验证码是否正确
    public final static String FIND_PASSWORD = "FindPasswordService/FindPassword";// 找回密码
    public final static String MODIFY_PASSWORD = "FindPasswordService/ChangePassword";// 修改密码
    public final static String GET_IMAGE_VALIDATE_CODE = "FindPasswordService/GetImageValidateCode";// 获取图片验证码
    public final static String GET_LOGIN_VALIDATE_CODE = "LoginService/GetLoginValidateCode";// 登录获取图片验证码
    public final static String USER_LOGINOUT="LoginService/LoginOut";
    
    public final static String GET_FAVORITE_COUNT = "ProductFavoriteService/GetFavoriteCount";// 根据userID获得收藏夹产品数和店铺数
    public final static String GET_PRODUCT_FAVORITE_LIST = "ProductFavoriteService/GetProductFavoriteList";// 根据userID加载分页收藏夹产品列表
    public final static String ADD_PRODUCT_FAVORITE_LIST = "ProductFavoriteService/AddProductFavoriteList";// 添加收藏产品
    public final static String REMOVE_PRODUCT_FAVORITE_LIST = "ProductFavoriteService/RemoveProductFavoriteList";
	     public final static String GET_PAGED_FAVORITE_SHOP = "ShopFavoriteService/GetPagedFavoriteShop";//根据userID加载分页收藏夹商铺列表 
	public final static String DELETE_FAVSHOP_SINGLE = "ShopFavoriteService/DeleteFavShopSingle";// 移除单个收藏的店铺 
	public final static String DELETE_FAVSHOP_MUTI = "ShopFavoriteService/RemoveMutiShopFavorite";//移除多个收藏的店铺 
	public final static String ADD_FAV_SHOP = "ShopFavoriteService/AddFavShop";// 添加收藏店铺
	/**
	 * Requests RemoveMutiProductFavorite, a different method from REMOVE_PRODUCT_FAVORITE_LIST;
	 * the field name has two underscores, and references must use it as spelled.
	 */
	public final static String REMOVE_PRODUCT_FAVORITE__MUTI = "ProductFavoriteService/RemoveMutiProductFavorite";// 删除多个收藏的产品 
    public final static String SEARCH_PRODUCT = "SearchService/SearchProduct";// 根据搜索条件搜索商品信息
    public final static String SEARCH_SHOPS = "SearchService/SearchShops";// 搜索店铺
    public final static String GET_ALL_UNITS = "ShopProductManageService/GetAllUnits";// 获取所有单位
    public final static String GET_AREA_PCA = "AreaPCAService/GetAreaPCA";// .得到地方配置信息
    public final static String GET_PROUDCTPLACE = "AreaPCAService/GetProvinceAndHerbalsMaket";//得到产地信息和药材市场列表
    
      public final static String PUBLISH_PRODUCT = "ShopProductManageService/PublishProduct";//发布产品
    public final static String UPDATE_IMAGE = "FileUploadService/UpdateImage";// 更新图片
    	public final static String GET_SEARCHHOT = "SearchService/GetHotSearchKey";// 获取搜索热门关键字
      public final static String MCODE_PROMPT = "SearchService/McodePrompt";//独家商戏名称和编号

    	public final static String GET_SPECIAL_PRODUCTS = "SpecialService/GetSpecialProducts";// 获取专场采购商品列表数据
    public final static String GET_MCODEXS_INFO = "MCodexService/GetMCodexsInfo";// 获取独家编号信息
    /**
     * Sits on IndexAdverService with GET_HOT_MCODEXS and GET_ADVERTISE_INFO, while
     * GET_MCODEXS_INFO above uses MCodexService.
     */
    public final static String GET_MCODEXBASE="IndexAdverService/GetMCodexsBase";//获取独家编号Mcodexid
    public final static String GET_HOT_MCODEXS="IndexAdverService/GetHotMCodexs";//获取热卖编号

    //首页
    public final static String GET_ADVERTISE_INFO = "IndexAdverService/GetAdvertiseInfo";// 获取广告位置信息
    //得到用户商品消息,产品精编清单,下架产品列表,审核中产品列表,审核失败产品,访问统计表
    public final static String GET_USER_PRODUCT_STATICS = "ShopProStatisticsService/GetUserProductStatics";// 获取用户商品统计
   
     //获取审核失败商品列表
    public final static String GET_AUDITFAIL_PRODUCTS = "ShopProductManageService/ShowAuditIngProducts";// 获取审核失败商品列表
    //获取审核通过的列表
    public final static String GET_AUDITSUCC_PRODUCTS = "ShopProductManageService/ShowAuditSuccProducts";// 获取审核通过商品列表
    public final static String UPDATE_PRODUCT_STATE = "ShopProductManageService/UpdateProductState";// 批量修改产品状态

    public final static String DELETE_PRODUCT_STATE = "ShopProductManageService/DeleteProductState";// 批量恢复产品状态    
    public final static String UPDATE_PRODUCT_SKU="ShopProductManageService/UpdateProductSku";//修改购买数量
    public final static String RE_PUBLISH_PRODUCT="ShopProductManageService/RepublishProduct";//重新发布产品
    
    /**
     * The method in the path is plural, GetProductDetails, while the constant name is singular;
     * the string is sent exactly as written.
     */
    public final static String GET_PRODUCT_DETAIL = "BuyerProductService/GetProductDetails";//产品详情
    public final static String GET_PRODUCT_COMMENTS = "BuyerProductService/GetProductComments";//获取产品详情评论
    public final static String GET_PRODUCT_TRADE_RECORD = "BuyerProductService/GetProductTradeRecords";//获取产品详情交易记录
    public final static String GET_SHOP_MCODES = "ShopShowService/GetShopMCodes";//店铺编号
    public final static String GET_BUYER_ORDER_LIST = "BuyerOrderService/GetBuyerOrderList";// 买家订单列表
    public final static String GET_SELLER_ORDER_LIST = "SellerOrderService/GetSellerOrderList";// 卖家订单列表
    /**
     * Both detail paths sit on the shared OrderService, unlike the list and action paths on
     * BuyerOrderService and SellerOrderService, so renaming either role's service leaves these two
     * untouched.
     */
    public final static String BUYER_ORDER_DETAIL = "OrderService/GetBuyerOrderDetail";// 买家订单详情
    public final static String SELLER_ORDER_DETAIL = "OrderService/GetSellerOrderDetail";// 卖家订单详情
    public final static String CANCEL_ORDER = "BuyerOrderService/CancelOrder";// 取消订单
    public final static String CONFIRM_RECEIVING = "BuyerOrderService/ConfirmReceiving";// 确认收货
    public final static String SELLER_DELIVER_GOODS = "SellerOrderService/SellerDeliverGoods";// 卖家发货
    public final static String SELLER_EVALUATION = "SellerOrderService/SellerEvaluation";// 提交卖家评价
    public final static String BUYER_EVALUATION = "BuyerOrderService/BuyerEvaluation";// 提交买家评价

    //订单相关接口
    public final static String GET_SHOPPING_CART_LIST = "ShoppingCartService/GetShoppingCartList";// 获取购物车列表
    /**
     * REFRESH_SHOPPING further down holds the same path, so both constants request
     * UpdateShoppingCartItem, and changing one without the other would split callers between two
     * endpoints.
     */
    public final static String UPDATE_SHOPPING_CART_ITEM = "ShoppingCartService/UpdateShoppingCartItem";// 修改购物车中指定条目的商品数量
    public final static String DELETE_SHOPPING_CART_ITEMS = "ShoppingCartService/DeleteShoppingCartItems";// 删除购物车中指定的商品条目
    public final static String CREATE_ORDER = "BuyerOrderService/CreateOrder";// 提交订单
    /**
     * Identical path to CREATE_ORDER, so either constant reaches BuyerOrderService/CreateOrder.
     */
    public final static String SIBMIT_ORDER_PRODUCT = "BuyerOrderService/CreateOrder";// 提交订单时点击购买按钮时间
    public final static String GET_ORDER_SUMMARY = "OrderService/GetOrderSummary";// 获取订单中价格与运费汇总
    /**
     * Same path as GET_USE_BALACE_AMT_SMSVALIDATE_CODE, so both request
     * GetUseBalaceAmtSmsValidateCode.
     */
    public final static String GET_ORDER_SMSCODE = "BuyerOrderService/GetUseBalaceAmtSmsValidateCode";// 在提交订单时会碰到需要输入支付密码的情况，在这时需要获取短信验证码

    //即时消息
    public final static String SEND_IM_MSG = "ImService/SendImMessage";// 发送消息
    public final static String SURE_IM_MSG = "ImService/HasReceivedMessage";// 确认接收消息
    public final static String GET_IM_CONTRACTS = "ImService/GetContractList";// 获取联系人
    public final static String DEL_IM_CONTRACT = "ImService/DeleteImContact";// 根据联系人remoteid删除通道
    public final static String GET_IM_HISTORY = "ImService/GetMessageHistory";// 上线收取消息
    public final static String GET_IM_NOT_READ = "ImService/GetNotReceiveMessage";// 读取未接收信息

    //买家地址和买家订单
    	public final static String GET_ADDRESS_LIST = "AddressService/GetAddressList";//买家收货地址
    	public final static String DELETE_ADDRESS = "AddressService/DeleteAddress";//删除收货地址
    	public final static String GET_BALANCE = "BuyerOrderService/GetBuyerBalance";//买家的可用余额
     	/**
     	 * The address paths spell Defaule, and the string is sent literally, so correcting that
     	 * spelling here would change the endpoint requested.
     	 */
     	public final static String GET_DEFAULT_ADDRESS = "AddressService/GetDefauleAddress";//买家的默认地址
         	public final static String SET_DEFAULE_ADDRESS = "AddressService/SetDefauleAddress";//设置其他地址为默认地址
    	public final static String UPDATE_ADDRESS = "AddressService/UpdateAddress";//更新收货地址
    	public final static String ADD_NEW_ADDRESS = "AddressService/AddNewAddress";//添加收货地址
         	/**
         	 * Despite its place in the address group, this repeats the path of
         	 * UPDATE_SHOPPING_CART_ITEM on ShoppingCartService.
         	 */
         	public final static String REFRESH_SHOPPING = "ShoppingCartService/UpdateShoppingCartItem";//刷新购物车数量

    //卖家接口提醒
    public final static String REMAIND_BUYERPAY = "SellerOrderService/RemaindBuyerPay";//提醒买家付款
    /**
     * This buyer-side reminder uses BuyerOrderService, while the two seller reminders beside it
     * use SellerOrderService and the RemaindBuyer spelling.
     */
    public final static String REMIND_SELLER_DELIVER_GOODS = "BuyerOrderService/RemindSellerDeliverGoods";//提醒卖家发货
    public final static String REMAINDBUYER_RECEIVE = "SellerOrderService/RemaindBuyerReceive";//提醒买家收货
    public final static String GET_USE_BALACE_AMT_SMSVALIDATE_CODE = "BuyerOrderService/GetUseBalaceAmtSmsValidateCode";//获取账号的余额验证码
         public final static String GET_RECEIVING_SMSVALIDATE_CODE = "BuyerOrderService/GetReceivingSMSValidateCode";//点击确认收货时获取验证码
    //应用设置
    public final static String GET_SETTING_INFO="AppConfigService/GetAppConfigList";
    /**
     * Reading settings uses GetAppConfigList and writing uses SetAppConfig, both on
     * AppConfigService.
     */
    public final static String UPDATE_SETTING_INFO="AppConfigService/SetAppConfig";
    
                /**
                 * Distinct from ADD_FAV_SHOP, which requests ShopFavoriteService/AddFavShop; the
                 * two strings name different services.
                 */
                public final static String FAV_SHOP = "ShopShowService/FavShop";
                 public final static String SHOW_SHOP_PROS = "ShopShowService/ShowShopPros";
                public final static String SHOW_SHOP_INFO = "ShopShowService/ShowShopInfo";
    	public final static String RECORD_MOBILE_GEOGRAPHIC= "GeographicService/RecordMobileGeographic";//当前定位地址
      	public final static String DELETE_IMAGE = "ImageRepositoryService/DeleteImage";//删除图片
              	/**
              	 * Same method name, ShowShopInfo, as SHOW_SHOP_INFO, but on ShopManageService, so
              	 * the two constants reach different endpoints.
              	 */
              	public final static String MANAGE_SHOP_INFO = "ShopManageService/ShowShopInfo";//管理店铺信息
              	public final static String EDITE_SHOP_INFO = "ShopManageService/EditeShopInfo";//编辑店铺信息
                	/**
                	 * Image editing and deletion go to ImageRepositoryService, while uploads go to
                	 * FileUploadService via UPDATE_IMAGE.
                	 */
                	public final static String EDIT_PRODUCT_IMAGE = "ImageRepositoryService/EditProductImage";//编辑商品图片
    	public final static String PUB_FEED_BACK = "FeedBackService/PubFeedBack";//我的－》建议反馈
  
}
