/*
 * Keeps in-memory lookup tables that map integer codes to display strings, plus a two-level
 * message map, and stores small app records in SharedPreferences files. Records are saved in two
 * ways: UserData and Setting are serialized with ObjectOutputStream and stored as one Base64
 * string, while location, record-user and init data are split into separate typed keys. Each save
 * method commits at once, and the matching get reads the same file and keys, falling back to null
 * or default values when nothing is stored. The static maps exist only in memory, and
 * initContainer empties all of them.
 */
package com.ralvavo.mmt.common.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralvavo.mmt.pojo.ImMsgEntity;
import com.ralvavo.mmt.pojo.InitData;
import com.ralvavo.mmt.pojo.MyLocation;
import com.ralvavo.mmt.pojo.RecordUserData;
import com.ralvavo.mmt.pojo.Setting;
import com.ralvavo.mmt.pojo.UserData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class StoreViewDatas {
	
	public static  Map<Integer, String> entryDatas = new HashMap<Integer, String>();
	
	public static Map<Integer, String> orderStatus = new HashMap<Integer, String>();
	
	public static Map<Integer, String> orderState= new HashMap<Integer, String>();
	
	public static Map<Integer, String> buyerOrderStatus= new HashMap<Integer, String>();
	
	public static Map<Integer, String> sellerOrderStatus= new HashMap<Integer, String>();
	
	/**
	 * Outer key is a String and each inner map links a String to an ImMsgEntity; this class only
	 * ever clears it and never fills it.
	 */
	public static Map<String , Map<String,ImMsgEntity>> messageStatus = new HashMap<String, Map<String,ImMsgEntity>>();
	
	/**
	 * Clears all six maps and then calls initDefault, whose body is empty, so every lookup below
	 * returns null until the put methods refill the maps.
	 */
	public static final void initContainer() {
		entryDatas.clear();
		orderStatus.clear();
		orderState.clear();
		buyerOrderStatus.clear();
		sellerOrderStatus.clear();
		messageStatus.clear();
		initDefault();
	}
	
	private static final void initDefault() {
	}
	
	/**
	 * Both keys share the "clientKey" file, so one call replaces the stored pair; mode 0 is
	 * Context.MODE_PRIVATE.
	 */
	public static final void saveEncryptKey(Context context,String serverPublicKey,String clientPriKey){
		SharedPreferences spf = context.getSharedPreferences("clientKey", 0);
		SharedPreferences.Editor editor = spf.edit();
		editor.putString("publicKey", serverPublicKey);
		editor.putString("privateKey", clientPriKey);
		editor.commit();
	}
	
	public static final String getServerPublicKey(Context context){
		SharedPreferences spf = context.getSharedPreferences("clientKey", 0);
		// When no key has been saved, the fixed default string comes back instead of null, so
		// callers cannot use null to tell that nothing is stored.
		String serverPublicKey = spf.getString("publicKey", "YOUR_SERVER_RSA_KEY_XML");		
		return serverPublicKey;
	}
	
	public static final String getClientPriKey(Context context){
		SharedPreferences spf = context.getSharedPreferences("clientKey", 0);
		String clientPriKey = spf.getString("privateKey", "YOUR_CLIENT_RSA_PRIVATE_KEY_XML");		
		return clientPriKey;
	}
	
	
	
	/**
	 * Each put/get pair below works the same way: put replaces any earlier string for the same
	 * code, and get returns null for a code that was never put.
	 */
	public static final void putOrderState(int state,String information){
		orderState.put(state, information);
	}
	
	public static final String getOrderState(int state){
		return orderState.get(state);
	}
	public static final void putSellerStatusData(int orderType,String information){
		sellerOrderStatus.put(orderType, information);
	}
	
	public static final String getSellerStatusData(int orderType){
		return sellerOrderStatus.get(orderType);
	}
	
	public static final void putBuyerStatusData(int orderType,String information){
		buyerOrderStatus.put(orderType, information);
	}
	
	public static final String getBuyerStatusData(int orderType){
		return buyerOrderStatus.get(orderType);
	}
	
	public static final void putStatusData(int orderType,String information){
		orderStatus.put(orderType, information);
	}
	
	public static final String getStatusData(int orderType){
		return orderStatus.get(orderType);
	}
	
	public static final void putEntryData(int entityId, String information) {
		entryDatas.put(entityId, information);
	}
	
	public static final String getEntryData(int entityId) {
		return entryDatas.get(entityId);
	}
	
	
	public static void saveUserData(Context context,UserData userData)
	{
		SharedPreferences spf = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = spf.edit();
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(userData);
			// The Base64 text is what gets stored, because SharedPreferences holds strings and not
			// raw bytes; getUserData reverses this with the same DEFAULT flag.
			String userinfoBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
		
			editor.putString("userData", userinfoBase64);
			editor.commit();
			
			oos.flush();
			oos.close();
		} catch (Exception e) {
			// Any serialization failure, such as a UserData field that is not Serializable, is
			// only printed, and the earlier saved value stays in place.
			e.printStackTrace();
		}
	}
	
	public static UserData getUserData(Context context)
	{
		SharedPreferences spf = context.getSharedPreferences("config", 0);
		UserData userData = null;
		
		try {
			String userinfoBase64 = spf.getString("userData", "");	
			byte[] userinfBytes = Base64.decode(userinfoBase64.getBytes(), Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(userinfBytes);
			// An empty stored string decodes to zero bytes, and this check returns null before an
			// ObjectInputStream is built, since that constructor fails on empty input.
			if (bais.available() == 0)
			{
				userData = null;
			}
			else
			{			
				ObjectInputStream ois = new ObjectInputStream(bais);
				userData = (UserData) ois.readObject();		
				ois.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			userData = null;
		}
		
		return userData;
	}
	
	public static void saveMyLocation(Context context,MyLocation location)
	{
		SharedPreferences spf = context.getSharedPreferences("position", 0);
		SharedPreferences.Editor editor = spf.edit();
		

		// Doubles are written as text because SharedPreferences has no double setter;
		// String.valueOf(116.4) gives "116.4", which parseDouble reads back exactly.
		editor.putString("longitude",String.valueOf(location.longitude));
		editor.putString("latitude",String.valueOf(location.latitude));
		editor.putString("address",location.address);	
		editor.commit();
	}
	
	public static MyLocation getMyLocation(Context context)
	{
		SharedPreferences spf = context.getSharedPreferences("position", 0);
		
		MyLocation location = new MyLocation();
		

		
		// A missing or empty value leaves the field at the MyLocation default; text that is not a
		// number makes parseDouble throw NumberFormatException, and nothing here catches it.
		if (spf.getString("longitude", "") != null && !"".equals(spf.getString("longitude", "")))
		{
			
			location.longitude = Double.parseDouble(spf.getString("longitude", ""));
			
		}
		

		
		if (spf.getString("latitude", "") != null && !"".equals(spf.getString("latitude", "")))
		{
			
			location.latitude = Double.parseDouble(spf.getString("latitude", ""));
			
		}



		
		// The address defaults to an empty string, so getMyLocation never returns null and always
		// returns a new object.
		location.address = spf.getString("address","");

		
		
		return location;
	}
	
	
	
	public static void saveRecordUserData(Context context,RecordUserData userData)
	{
		SharedPreferences spf = context.getSharedPreferences("record_user", 0);
		SharedPreferences.Editor editor = spf.edit();
		

		editor.putString("PhoneNumber", userData.PhoneNumber);
		editor.putString("NickName", userData.NickName);
		editor.putBoolean("isDefferent", userData.isDefferent);
		
		
		editor.commit();
		
	}
	
	/**
	 * Always returns a new object; fields never saved come back as "" and false.
	 */
	public static RecordUserData getRecordUserData(Context context)
	{
		SharedPreferences spf = context.getSharedPreferences("record_user", 0);
		
		RecordUserData userData = new RecordUserData();
		
		userData.PhoneNumber = spf.getString("PhoneNumber", "");
		userData.NickName = spf.getString("NickName", "");
		// The key is spelled "isDefferent" and must match the one used in saveRecordUserData, or
		// the value reads back as false.
		userData.isDefferent = spf.getBoolean("isDefferent", false);
		
		return userData;
	}
	
	/**
	 * 保存初始化数据
	 * @param context
	 * @param initData
	 */
	public static void saveInitData(Context context,InitData initData)
	{
		SharedPreferences spf = context.getSharedPreferences("initdata", 0);
		SharedPreferences.Editor editor = spf.edit();
		
		editor.putString("time", initData.time);
		editor.putBoolean("isFirst", initData.isFirst);
		editor.putString("uploadAreaTime", initData.uploadAreaTime);
		
		editor.commit();

	}
	
	/**
	 * 取得初始化信息
	 * @param context
	 * @return
	 */
	public static InitData getInitData(Context context)
	{
		SharedPreferences spf = context.getSharedPreferences("initdata", 0);
		
		InitData initData = new InitData();
		
		initData.time = spf.getString("time", "");
		// Before any save, isFirst reads as false, so the default cannot be told apart from a
		// saved false.
		initData.isFirst = spf.getBoolean("isFirst", false);
		initData.uploadAreaTime = spf.getString("uploadAreaTime", "");
		
		return initData;
	}
	
	//获得设置信息
	public static Setting getSetting(String pid, Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("setinfo",Context.MODE_PRIVATE);
		Setting setInfo = null;
		try {
			// Each pid is its own key in the "setinfo" file, so settings for different pids are
			// stored side by side; the empty and error rules match getUserData.
			String userinfoBase64 = sharedPreferences.getString(pid, "");
			byte[] userinfBytes = Base64.decode(userinfoBase64.getBytes(), Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(userinfBytes);
			if (bais.available() == 0) {
				setInfo = null;
			} else {
				ObjectInputStream ois = new ObjectInputStream(bais);
				setInfo = (Setting) ois.readObject();
				ois.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			setInfo = null;
		}
		return setInfo;
	}
	
	//保存设置信息
	@SuppressWarnings("static-access")
	public static void saveSetting(String pid, Setting setInfo, Context context) {
		SharedPreferences pref = context.getSharedPreferences("setinfo", context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(setInfo);
			String userinfoBase64 = new String(Base64.encode(baos.toByteArray(),Base64.DEFAULT));
			// Writing under the same pid replaces that pid's earlier Setting and leaves the others
			// alone.
			editor.putString(pid, userinfoBase64);
			editor.commit();
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
