/*
 * Groups three lists under Data: Advertise banners, MCodexsInfo categories, and a second Advertise
 * list for special-area columns.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

// 广告
public class AdvertiseInfoSC extends ResponseData {

	public Data Data;
	
	public class Data {
		
		// 广告列表
		public List<Advertise> AdvertiseLst;
		// 商品分类
		public List<MCodexsInfo> CategoryLst;
		// 专栏广告
		public List<Advertise> SpecialAreaLst;
		
	}
	
}
