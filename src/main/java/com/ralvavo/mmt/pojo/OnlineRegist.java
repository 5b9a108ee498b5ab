/*
 * Holds a token plus a private nested Data whose IsMobileDevice flag starts out as true.
 */
package com.ralvavo.mmt.pojo;

public class OnlineRegist extends ResponseData {
	
	public Data data;
	public String Token; // #用于以后的获取验证码
	
	private class Data {
		public String AtHref;
		public boolean IsMobileDevice = true;
		public String AtInfo;
	}

}
