/*
 * Holds six int function codes, 1000 to 1080, each equal to the number in its own name; the
 * trailing comments give their meanings.
 */
package com.ralvavo.mmt.common.constant;

public final class MFun {
  
	public final static int FUN_1000 = 1000;//有通信地址
	public final static int FUN_1001 = 1001;//有差价
	public final static int FUN_1020 = 1020;//有用户
	public final static int FUN_1040 = 1040;//有卖家
	public final static int FUN_1060 = 1060;//有商品
	public final static int FUN_1080 = 1080;//免注册购物
}
