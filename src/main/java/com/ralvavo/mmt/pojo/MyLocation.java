package com.ralvavo.mmt.pojo;

import java.io.Serializable;

// 当前地址
public class MyLocation implements Serializable {

	// 当前地址详细
	public String address;
	// 纬度
	public double latitude;
	// 经度
	public double longitude;

}
