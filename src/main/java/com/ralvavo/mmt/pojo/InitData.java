package com.ralvavo.mmt.pojo;

import java.io.Serializable;

/** 初始化数据 **/

public class InitData implements Serializable{
	// 最新时间
	public String time;
	// 地区数据更新时间
	public String uploadAreaTime;
	// 是否第一次
	public boolean isFirst;
}
