/*
 * Configuration response listing SettingEntity items under AppConfigItemList.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class SettingInfoSC extends ResponseData {
	public Data Data;
	public class Data {
		public List<SettingEntity> AppConfigItemList;
	}

}
