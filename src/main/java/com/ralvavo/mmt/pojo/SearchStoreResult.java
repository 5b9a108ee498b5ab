/*
 * One page of seller shop search results with a total count.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

/**
 * 描 述：查询卖家店铺返回值
 */
public class SearchStoreResult {
	public int DataCount;
	public List<SearchStore> DataList;

	public class SearchStore {
		public int PerID;
		public String PerID_g;
		public String ShopName;
		public String Address;
		public int ProductCount;
		/**
		 * Created eagerly, so each new SearchStore starts with a non-null AuthenticationInfo.
		 */
		public AuthenticationInfo AuthenticationInfo = new AuthenticationInfo();
	}
}
