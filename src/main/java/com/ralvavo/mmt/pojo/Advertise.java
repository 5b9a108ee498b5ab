package com.ralvavo.mmt.pojo;

import java.io.Serializable;

// 广告数据
public class Advertise implements Serializable {

	// 广告ID
	public int AdverTiseID;
	// 广告图链接地址
	public String AdvertiseImgUrl;
	// 广告内容
	public String AdvertiseContent;
	// 广告操作链接地址
	public String AdvertiseUrl;
	// 0=点广告内容跳转主页，1=点广告内容跳转链接
	public int EntranceType;
	// 广告标题
	public String AdvertiseTitle;
}
