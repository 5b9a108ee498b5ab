package com.ralvavo.mmt.netstate;

/**
 * @Description:网络监听事件，当网络类型发生变化和断开的时候，通知到所有activity
 */
public interface NetChangeObserver {
	/**
	 * 当网络状态不可用的时候调用此方法
	 */
	public void onDisConnect();

	/**
	 * 当网络重新连接的时候调用此方法
	 * 
	 * @param type
	 */
	public void onConnect(int type);
}
