/*
 * Long-polls the server for chat messages on one background thread while the stored user has a
 * token and is active, then hands each batch to listeners or to system notifications.
 * onStartCommand starts the loop, which sends the previous reply's queue ids with every request,
 * saves received messages locally and backs off after errors. The running instance is exposed
 * through a static field set in onCreate and cleared by stopGetMessage, which is how
 * HeartBeatService decides whether to start or stop polling. stopGetMessage ends the loop, drops
 * all listeners and stops the service.
 */
package com.ralvavo.mmt.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.im.ImChattingActivity;
import com.ralvavo.mmt.pojo.ImContractsEntity;
import com.ralvavo.mmt.pojo.ImMsgReceiveSC;
import com.ralvavo.mmt.pojo.ImSendMsgCS;
import com.ralvavo.mmt.pojo.UserData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.HttpConnectionUtil;
import net.tsz.afinal.utils.FileOp;
import net.tsz.afinal.utils.GZipTool;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息服务
 * 用户登录后，服务内的线程以长轮询方式从服务端获取消息
 * 没有消息监听者时发送通知，否则分发给监听者
 * 调用stopGetMessage()结束获取消息并停止服务
 */
public class ImMessageService extends Service {
	

	/**
	 * Receives each successful batch on the polling thread, not on the main thread.
	 */
	public interface MessageListener {
		public void sendMessage(ImMsgReceiveSC msg);	
	}
	
	private final static int SLEEP_TIME = 2000;  //毫秒
	
	/**
	 * Set in onCreate and cleared in stopGetMessage; null means no polling service is running.
	 */
	private static ImMessageService messageService;
	
	/**
	 * Loop condition of the polling thread; the guard in stopGetMessage also reads it so that
	 * shutdown runs only once.
	 */
	private boolean getMessage = true;
	private Thread msgThread;
	private HttpURLConnection conn;
	private OutputStream out; 
	private InputStream in;  
	private NotificationManager notifiManager;
	
	/**
	 * Queue ids from the last successful reply, sent back with the next request; it starts empty,
	 * so the first request sends an empty array.
	 */
	private int[] lastQueueIdList = new int[0];
	/**
	 * Incremented once per notification shown and changed otherwise only through setNotReadCount.
	 */
	private int notReadCount;
	
	private List<MessageListener> messageListeners = new ArrayList<MessageListener>();
	
	/**
	 * When false, sendNotification shows nothing and notReadCount does not grow.
	 */
	private boolean notification = true;
	
	public int getNotReadCount() {
		return notReadCount;
	}

	public void setNotReadCount(int notReadCount) {
		this.notReadCount = notReadCount;
	}

	/**
	 * Ignores a listener that is already registered, so dispatch never calls the same one twice.
	 */
	public void addMessageListener(MessageListener listener) {
		if (!messageListeners.contains(listener)) {
			messageListeners.add(listener);
		}
	}
	
	public void removeMessageListener(MessageListener listener) {
		if (messageListeners.contains(listener)) {
			messageListeners.remove(listener);
		}
	}
	
	public void clearMessageListener() {
		messageListeners.clear();
	}
		
	public void setNotification(boolean notification) {
		this.notification = notification;
	}
	
	public boolean isNotification() {
		return notification;
	}

	private void dispathMessage(ImMsgReceiveSC msg) {
		for (MessageListener listener: messageListeners) {
			listener.sendMessage(msg);
		}
	}

	public static ImMessageService getInstance() {
		return messageService;
	}

	/**
	 * Only flips the loop flag; unlike stopGetMessage it leaves the connection, the listeners and
	 * the service in place.
	 */
	public void setGetMessage(boolean getMessage) {
		this.getMessage = getMessage;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		messageService = this; 
	}

	private UserData getUserInfo() {
		return StoreViewDatas.getUserData(getApplicationContext());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		getMessage = true;
		// Only one polling thread per cycle; stopGetMessage clears msgThread so that a later start
		// can create a new one.
		if (msgThread == null) {
			msgThread = new Thread(){
				@Override
				public void run() {
					StringBuffer sb = new StringBuffer();
					while(getMessage){
						try{
							// Without a network the loop waits 3 seconds and checks again without
							// contacting the server.
							if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
								sleep(3000);
								continue;
							}
							UserData userData = getUserInfo();
							// Polling continues only while a token is stored and HeartBeatService
							// has marked the user active; otherwise the service stops itself.
							if (!TextUtils.isEmpty(userData.Token) && userData.activate) {
								// The buffer is reused across iterations, so it is emptied before
								// each request body is built.
								sb.delete(0, sb.length());
								JSONObject jsonObj = new JSONObject();
								jsonObj.put("Token", Constants.GUID);
								jsonObj.put("CommandName", "LongPollingService/LongPolling");
								JSONObject content = new JSONObject();
								JSONArray array = new JSONArray();
							    for(int temp:lastQueueIdList)
							    	array.put(temp);
								content.put("MessageQueueIdList", array);
								jsonObj.put("Data", content);
								// The request is encrypted, serialized and gzip-compressed before
								// it is posted; the reply goes through the same steps in reverse.
								HttpConnectionUtil.encryptRequestData(jsonObj);
								sb.append(jsonObj.toString());
								byte[] entitydata = sb.toString().getBytes();
						        entitydata = GZipTool.compress(entitydata);
								URL url = new URL("http://api.example/LongPollingAjax.ashx");
								conn = (HttpURLConnection) url.openConnection();
								conn.addRequestProperty("Connection", "keep-alive");				
								conn.setRequestMethod("POST");  
								conn.setDoOutput(true);
								out = conn.getOutputStream(); 
								out.write(entitydata); 
								out.flush(); 
								in = conn.getInputStream();
								LoggerUtil.d("ImMessageService", "Run");
								// The user is checked again after the blocking request returns,
								// because HeartBeatService may have marked them inactive while it
								// was waiting.
								UserData user = getUserInfo();
								if (!TextUtils.isEmpty(user.Token) && user.activate) {
									// If stopGetMessage ran during the request, the reply is left
									// unread.
									if(getMessage){
										final byte[] responseBytes = FileOp.readInputStream(in); 
										String responseText = new String( GZipTool.decompress(responseBytes) );
										responseText = HttpConnectionUtil.decryptResponseData(responseText);
										ImMsgReceiveSC result = JSON.parseObject(responseText, ImMsgReceiveSC.class);
										if (result != null && result.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
											// Stored before delivery so the next request reports
											// these ids; for example, a reply listing 5 and 6
											// makes the next request send [5, 6].
											lastQueueIdList = result.Data.MessageQueueIdList;
											insertMsg(result);
											LoggerUtil.d("ImMessageService", "messages: " + result.Data.RespondDataList.size());
											// Notifications are shown only when no listener is
											// registered; with any listener present the batch goes
											// to the listeners and no notification appears.
											if (messageListeners.size() == 0) {
												LoggerUtil.d("ImMessageService", "sendNotification");
												sendNotification(result);
											} else {
												LoggerUtil.d("ImMessageService", "dispathMessage");
												dispathMessage(result);
											}
										} else {
											// A null reply or one with another ErrorCode waits
											// SLEEP_TIME before the next request.
											sleep(SLEEP_TIME);
										}
									}
								} else {
									LoggerUtil.e("ImMessageService", "用户登录验证信息失效");
									stopGetMessage(); 
									return;
								}
							} else {
								LoggerUtil.e("ImMessageService", "用户登录验证信息失效");
								stopGetMessage(); 
								return;
							}
						}catch(IOException e){
							LoggerUtil.d("ImMessageService", "IOException " + e.toString());
							try {
								sleep(SLEEP_TIME);
							} catch (InterruptedException ie) {
							}
						}catch(Exception e){
							stopGetMessage();
							LoggerUtil.d("ImMessageService", "Exception " + e.toString());
						}finally{
							// Runs after every iteration, so each request opens a fresh
							// connection.
							stopConnect();
						}
					}
				}	
			};
			msgThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}
 
	/**
	 * Saves each non-empty message through BaseActivity.operater; when that is null nothing is
	 * saved, but delivery still goes ahead.
	 */
	private void insertMsg(ImMsgReceiveSC imMsgReceiveSC) {
		if(imMsgReceiveSC != null && imMsgReceiveSC.Data != null){
			List<ImSendMsgCS> respondDataList = imMsgReceiveSC.Data.RespondDataList;
			if(respondDataList != null && BaseActivity.operater != null){
				for(ImSendMsgCS msg : respondDataList)
				  if (msg != null && msg.Data != null)
				    BaseActivity.operater.insertMessage(msg.Data.Message);
			}
		}
	}
	
	/**
	 * Expects result.Data and its list to be non-null. Each message gets a notification tagged
	 * with the sender's IMUID, so cancelling and then notifying replaces that sender's earlier
	 * notification instead of stacking a new one.
	 */
	public void sendNotification(ImMsgReceiveSC result) {
		if (result != null) {
			if (result.Data.RespondDataList.size() > 0 && notification) {
				if (notifiManager == null) 
					notifiManager = (NotificationManager ) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				for(ImSendMsgCS item:result.Data.RespondDataList) {
					if(item.Data != null && item.Data.Message != null) {
						notReadCount++;
						String text = item.Data.Message.SenderName; 
						Notification notify = new Notification(R.drawable.mmt_logo,text,0);
						notify.defaults = Notification.DEFAULT_SOUND;
						notify.flags = Notification.FLAG_AUTO_CANCEL;
						Intent i = new Intent(getApplicationContext(), ImChattingActivity.class);
				        final ImContractsEntity contact = new ImContractsEntity();
				        contact.DispalayName = item.Data.Message.SenderName;
				        contact.IMUID = item.Data.Message.SenderIMUID;
				        contact.IsOpenShop = item.Data.Message.SenderIsOpenShop;
				        contact.ShopName = item.Data.Message.SenderShopName;
						i.putExtra("item", contact);
						i.putExtra("id", item.Data.Message.SenderIMUID);
				        // Using the hash of the sender id as the request code gives one
				        // PendingIntent per sender, and FLAG_UPDATE_CURRENT refreshes its extras
				        // with the latest contact.
				        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), item.Data.Message.SenderIMUID.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
						notify.when = System.currentTimeMillis();
						notify.setLatestEventInfo(getApplicationContext(), text,item.Data.Message.Message, contentIntent);
						notifiManager.cancel(item.Data.Message.SenderIMUID, R.string.app_name);
						notifiManager.notify(item.Data.Message.SenderIMUID, R.string.app_name,notify);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		LoggerUtil.d("magic", "chat service close.....");
		stopGetMessage();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * The guard on the instance and the flag makes a second call, such as the one from onDestroy
	 * after stopSelf, do nothing. Clearing the static instance lets HeartBeatService start a new
	 * service after its next successful registration.
	 */
	public void stopGetMessage() {
		if (messageService != null && getMessage){
			getMessage = false;
			stopConnect();
			msgThread = null;
			clearMessageListener();
			stopSelf();
			messageService = null;
		}
	}
	
	/**
	 * Called from the polling thread after each request and from stopGetMessage. If closing out
	 * throws, in is left open, but the finally block still disconnects.
	 */
	public void stopConnect(){
		try{
			if(out != null){
				out.close();
				out = null;
				LoggerUtil.d("ImMessageService", "stopConnect out");
			}
			if(in != null){
				in.close();
				in = null;
				LoggerUtil.d("ImMessageService", "stopConnect in");
			}
		}catch(IOException e){
			LoggerUtil.d("ImMessageService", "stopConnect finally Exception");
		}finally{
			if (conn != null) {
				conn.disconnect();
				conn = null;
				LoggerUtil.d("ImMessageService", "stopConnect disconnect");
			}
		}
	}

}
