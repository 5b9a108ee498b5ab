/*
 * Serializable per-user settings; message receiving defaults to on and Wi-Fi image display to off.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

/**
 * 描 述：是否允许接收消息
 */
public class Setting implements Serializable{

    public boolean receiverMsg = true;

    public boolean showWifiImg;

    public String userId;
}
