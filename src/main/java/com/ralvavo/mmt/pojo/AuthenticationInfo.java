package com.ralvavo.mmt.pojo;

/** 认证信息展示 **/

public class AuthenticationInfo {
	
	// 诚信商家
	public boolean IsCompany;
	// 实名认证
	public boolean IsThirdpartnar;
	// 商品描述相符
	public boolean IsAccurateDescription;
	// 第三方物流
	public boolean IsThrirdpartDelivery;
	// 标准服务
	public boolean IsStandardService;
	// 快速发货
	public boolean IsFastDelivery;
	// 手机绑定
	public boolean IsBindMoblile;
	// 身份证绑定
	public boolean IsBindIDCard;
	// 银行账号绑定
	public boolean IsBindBank;
	// 邮箱绑定
	public boolean IsBindEmail;
	// 诚信经营
	public boolean IsIntegrity;
	
}
