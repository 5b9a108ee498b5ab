/*
 * Groups enums that each map their constants to a fixed code, read through getData. Two of them,
 * IsUpdateState and CheckAppStatus, hold booleans; the rest hold ints. Some codes are single bits
 * that can be combined with bitwise OR. The others are plain numbers with gaps. None of the enums
 * offers a lookup from code back to constant, so callers must loop over values() to find one.
 */
package com.ralvavo.mmt.common.constant;

public interface EnumInterface {

	/** 是否免注册 **/
	public enum DectionMobileStatus {

		/**
		 * The codes 1, 2 and 4 are single bits.
		 */
		NO_CAPTCHA(1), NEED_CAPTCHA(2), NO_REGISTER(4);

		private int type;

		DectionMobileStatus(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}

	/** 购物车操作状态 **/
	public enum ShopCartOptState {

		EDIT(1), DEL(2), SAVE(3);

		private int type;

		ShopCartOptState(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}

	/** 银行卡认证状态 **/
	public enum BankAuthState {

		/**
		 * AUTH_NOT is -1, so the codes run from -1 to 2.
		 */
		AUTH_NOT(-1), AUTH_DOING(0), AUTH_FAIL(1), AUTH_SUCCESS(2);

		private int type;

		BankAuthState(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}

	public enum PutwayOrSave {

		put_way(0), SAVE(1);

		private int type;

		PutwayOrSave(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}

	/** 身份认证状态 **/
	public enum IDCardAuthState {

		/**
		 * Uses the same -1 to 2 scheme as BankAuthState.
		 */
		UN_AUTHERIZED(-1), AU_THENTICATION(0), AU_THENTICATION_FAILED(1), AU_THENTICATION_SUCCESS(
				2);

		private int type;

		IDCardAuthState(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}

	/**买家或卖家**/
	public enum Merchant{
		BUYER(1),
		SELLER(2);
		
		private int type;
		
		Merchant(int type){
			this.type=type;
		}
		public int getData(){
			return type;
		}
	}
	/** 客户端类型**/
	public enum ClientType{
		
		android(1),
		pad(2),
		iphone(3),
		IPAD(4);
		
		private int type;
		
		ClientType(int type){
			this.type=type;
		}
		public int getData(){
			return type;
		}
	}
	
	/** 更新状态**/
	public enum IsUpdateState{
		
		/**
		 * PUT_AWAY maps to true and EDIT to false.
		 */
		PUT_AWAY(true),EDIT(false);
		
		private boolean type;
		
		IsUpdateState(boolean type){
			this.type=type;
		}
		public boolean getData(){
			return type;
		}
	}
	
	/** 检测APP当前状态**/
	public enum CheckAppStatus{
		
		/**
		 * getData returns true only for a forced upgrade.
		 */
		UPGRADE(false),FORCED_UPGRADE(true);
		
		private boolean type;
		
		CheckAppStatus(boolean type){
			this.type=type;
		}
		public boolean getData(){
			return type;
		}
	}
	
	/** 发送消息状态**/
	public enum MessageStatusType{
		
		/**
		 * A failed send is 4, which sits apart from the 100-range success codes.
		 */
		SEND_SUCCESS(100),RECIVE_SEND(102),SEND_FAIL(4);
		
		private int type;
		
		MessageStatusType(int type){
			this.type=type;
		}
		public int getData(){
			return type;
		}
	}
	
	/** IM消息类型**/
	public enum MessageType{
		
		ONE_TO_ONE_TYPE(0),ONE_TO_MORE_TYPE(1),SYSTEM_TYPE(2);
		
		private int type;
		
		MessageType(int type){
			this.type=type;
		}
		public int getData(){
			return type;
		}
	}
	
	/** 省市区县**/
	public enum PACType{
		PROVINCE(1),TOWN(2),REGION(3);
		
		private int type;
		
		PACType(int type){
			this.type=type;
		}
		public int getData(){
			return type;
		}
	}
	
	/** 添加标识**/
	public enum AddFlag{
		/**
		 * The bits are 4096, 8192 and 16384, e.g. receiver plus shipments default gives 12288.
		 * NO_DEFAULT is 0, so it cannot be tested with a bit mask.
		 */
		NO_DEFAULT(0),RECEIVER_DEFAULT(1<<12),SHIPMENTS_DEFAULT(1<<13),WAREHOUSE_DEFAULT(1<<14);
		
		private int type;
		
		AddFlag(int type){
			this.type=type;
		}
		public int getData(){
			return type;
		}
	}
	
	/** 预设标识**/
	public enum CargoType{
		/**
		 * Holds the same four values as AddFlag.
		 */
		NO_DEFAULT(0),RECEIVING_DEFAULT(1<<12),SHIPMENTS_DEFAULT(1<<13),WAREHOUSE_DEFAULT(1<<14);
		
		private int type;
		
		CargoType(int type){
			this.type=type;
		}
		public int getData(){
			return type;
		}
	}
	
	/** 评价**/
	public enum EvaluationKind{
		/**
		 * Values are 0, 2 and 4; since GOOD_COMMENT is 0, a mask test cannot detect it.
		 */
		GOOD_COMMENT(0),MID_COMMENT(1<<1),BAD_COMMENT(1<<2);
		
		private int type;
		
		EvaluationKind(int type){
			this.type=type;
		}
		
		public int getData(){
			return type;
		}
	}
	
	/** 排序**/
	public enum SortType{
		SALES_VOLUME(1),PRICE_HIGH_LOW(2),PRICE_LOW_HIGH(3),TIME_NEAR_FAR(4),TIME_FAR_NEAR(5),INTEGRITY(6);
		
		private int type;
		
		SortType(int type){
			this.type=type;
		}
		public int getData(){
			return type;
		}
	}
	
	/** 订单类型 **/
	public enum OrderType {

		/**
		 * The codes skip 5, 8 and 9, and CANCEL is -1.
		 */
		WAIT_PAY(1), WAIT_SELL_SHIPMENTS(2), WAIT_CONFIRM_RECEIVE(3), WAIT_COMMENT(
				4), CLINCH_DEAL(6), CLOSE(7),WAIT_BUY_COMMENT(10),WAIT_SELL_COMMENT(11),
				REFUND(70), CANCEL(-1);

		private int type;

		OrderType(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}
	
	/** 订单状态 **/
	public enum OrderState {

		/**
		 * The codes jump from 6 to 10 for the refund states.
		 */
		NORMAL(0), LOCK(1), RECYCLE_BIN(2), CANCEL(3),DEL(4),CLSD(5),AL_GATHERING(6),
		REFUND_APPLICATION(10),DEALING_REFUND(11),REFUND_SUCCESS(12);

		private int type;

		OrderState(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}


	/** 支付方式 **/
	public enum PayWay {

		/**
		 * Each payment way is one bit: 1, 65536, 1048576 and 2097152, so a set of ways fits in one
		 * int.
		 */
		UnionPay(1), MoBaoPay(1 << 16), CTSPay(1 << 20), Alipay(1 << 21);

		private int type;

		PayWay(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}
	
	/** 搜索结果显示样式 **/
	public enum SearchTabType {

		SPRODUCT(1), SFILTER(2);

		private int type;

		SearchTabType(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}

	/** 搜索方式 **/
	public enum SearchType {

		SEARCH_HOT(0), SEARCH_PRODUCT(1), SEARCH_SHOP(2), SEARCH_MATCHKEY(3), SEARCH_HISTORY(
				4);

		private int type;

		SearchType(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}

	/** 评价类型 **/
	public enum CommentType {

		/**
		 * The same numbers as EvaluationKind: 0, 2 and 4.
		 */
		GOOD_TYPE(0), MID_TYPE(2), BAD_TYPE(4);

		private int type;

		CommentType(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}

	/** 定制Entrance **/
	public enum EntranceType {

		IGNORE(1), SPECIAL(2), WEB(3), HOTMCODEXS(4);

		private int type;

		EntranceType(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}

	/** 店铺定制 **/
	public enum ShopType {

		/**
		 * ENTERPRISE is 8, and the rest are bits from 65536 up to 33554432, so they do not overlap
		 * and can be combined.
		 */
		ENTERPRISE(8), STANDARD(1 << 16), ACCURACY(1 << 17), QUICK(1 << 18), INTEGRITY(
				1 << 19), DPARTNAR(1 << 24), DELIVERY(1 << 25);

		private int type;

		ShopType(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}
	
	/** 商品状态 **/
	public enum SkuState {

		/**
		 * The codes skip 3 and 5.
		 */
		DRAFT(0), CLOSE(1), RECYCLE(2),
		DELETE(4), SOLD_OUT(6), WAIT_AUDIT(7), AUDIT_FAIL(8), PUT_AWAY(9);

		private int type;

		SkuState(int type) {
			this.type = type;
		}

		public int getData() {
			return type;
		}
	}
	
}
