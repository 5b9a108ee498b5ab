/*
 * Configuration response listing SettingEntity items under AppConfigItem.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

/**
 * 描 述：获取系统配置信息响应数据
 */
public class SettingInfoCS extends ResponseData {
	public Data Data;

	public class Data {
		public List<SettingEntity> AppConfigItem;
	}

}
