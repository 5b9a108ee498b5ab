/*
 * Collects integer codes for outcomes shown in the interface. Larger int codes are grouped by
 * their high bytes, and small short flags cover local UI states and network failures. Several
 * values coincide, so the meaning of a code depends on which group the receiver expects.
 */
package com.ralvavo.mmt.common.constant;

/** @description 界面CODE */
public final class MUICode {

	public final static int DATA_SERVER_ERROR = 0x05000001;
	/**
	 * Same value as REGISTER_ACCOUNT_EXISTS and GOODS_COUNT_QUOTA (0x4030003 lacks the leading
	 * zero but equals 0x04030003), so one switch cannot list more than one of them as case labels.
	 */
	public final static int DATA_PARAMS_VAILD_EXCEPTION = 0x04030003;
	public final static int DATA_NO_LOGIN = 0x04010004;//未登录
	  public final static int FLAG_EXCHKEY_FAIL = 0x0403003D;
	public final static int IM_LONG_TIMEOUT = 0x04030032;

	public final static int OBTAIN_VERIFICATION_NORMAL = 0x0400;
	public final static int OBTAIN_VERIFICATION_EXCEPTION = 0x0800;
	public final static int VERIFICATION_CODE_EXPIRE = 0x04030011;
	public final static int WAIT_MOBILE_ACTIVATE=0x04030008;
	public final static int LOGIN_VERIFICATION_EXCEPTION = 0x0403000E;
        public final static int REGISTER_ACCOUNT_EXISTS=0x04030003;//账号已经存在
	  public final static int NOTE_VERIFICATION_CODE_EXPIRE = 0x04030063;
          public final static int GOODS_COUNT_QUOTA = 0x4030003;//商品剩余名额不足

	public final static int SHOW_STATE_TIMER_OK = 0x101;
	public final static int SHOW_STATE_TIMER_FAL = 0x102;
          public final static int CONTACT_NOT_CONTACTS = 0x0403003A;//还没有联系人

	public final static int MESSAGE_SEND = 0x64;
	public final static int MESSAGE_RECEIVE = 0x66;
	public final static int MESSAGE_SENDING=1000;
	public final static int MESSAGE_SEND_FAIL = 1001;
	public final static short FLAG_UI_COUNTDOWN = 0x0200; // 验证码计时
	public final static short FLAG_UI_SUC_COUNTDOWN = 0x0100;
	/**
	 * 界面处理码
	 */
	public final static short FLAG_POSITION_ERROR = 0x0400;
	public final static short FLAG_POSITION_SUCCESS = 0x0800;

	public final static int FLAG_UI_SUC_HASDATA = 0x02000000;
	public final static int FLAG_UI_SUC_HASDATA_LOC = 0x02000001;
	public final static int FLAG_UI_SUC_HASDATA_LOC_FAIL = 0x02000002;
	public final static int FLAG_UI_SUC_NODATA_LOC = 0x02000003;
	public final static short FLAG_UI_SUC_NODATA = 0x0002;
	public final static short FLAG_UI_FAIL_NODATA = 0x0004;
	
	/**
	 * 网络链接错误码
	 */
	public final static short FLAG_UI_FAIL_CONN_TIMEOUT = 0x0010;
	public final static short FLAG_UI_FAIL_RW_TIMEOUT = 0x0020;
	public final static short FLAG_UI_FAIL_NONETWORK = 0x0008;
	public final static short FLAG_UI_FAIL_EXCEPTION = 0x0040;

}
