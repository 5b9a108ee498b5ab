/*
 * Keeps the user's online registration alive by calling onlineRegist on a timer and acting on the
 * outcome on the main thread. Each timer tick calls presenceChanged, which runs one request on a
 * worker thread and posts either the reply or a failure code to IncomingHandler. A confirmed reply
 * restarts the normal timer, marks the stored user active and starts ImMessageService if none is
 * running. Failures switch to a retry timer, and after eight in a row the user is marked inactive
 * and message polling stops.
 */
package com.ralvavo.mmt.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralvavo.mmt.common.app.ApplicationData;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.IDataRequestImp;
import com.ralvavo.mmt.common.data.RosterListener;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.pojo.OnlineRegist;
import com.ralvavo.mmt.pojo.UserData;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.utils.LoggerUtil;

/**
 * <p>
 * Heartbeat service used by client to send an online registration to the server every 2 minutes
 * 
 */
public class HeartBeatService extends Service implements RosterListener{
	private Timer mTimer;
	private Timer repeatTimer;
	private boolean running = false;
	/**
	 * The no-argument Handler constructor binds it to the thread that builds the service, which
	 * for a Service is the main thread, so handleMessage runs there.
	 */
	private IncomingHandler incomingHandler = new IncomingHandler();
	/**
	 * Count of consecutive failed registrations; reset to 0 on success and after the eighth
	 * failure.
	 */
	private int sendHeartBeat;
	/**
	 * Set in onDestroy so that replies arriving later from a worker thread are ignored by
	 * handleMessage.
	 */
	private boolean destroyed = false;

	@Override
	public void onCreate() {
		LoggerUtil.d("record", "RosterListenerService oncreate.....");
		reqHeartBeat();
		super.onCreate();
	}

	/**
	 * Starts the normal schedule: the first run comes after HEART_BEAT ms, then one every
	 * HEART_BEAT ms. A new Timer is needed each time because a cancelled Timer cannot schedule
	 * again.
	 */
	private void reqHeartBeat() {
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			public void run() {
				try {
					presenceChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}, Constants.HEART_BEAT, Constants.HEART_BEAT);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LoggerUtil.d("record", "RosterListenerService onStartCommand.....");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		LoggerUtil.d("record", "RosterListenerService onDestroy.....");
		super.onDestroy();
		destroyed = true;
		// Drops replies already queued; a reply posted afterwards by a request still in flight is
		// stopped by the destroyed check.
		incomingHandler.removeCallbacksAndMessages(null);
		closeSchedule();
	}
	@Override
	public void onLowMemory() {
		LoggerUtil.d("record", "RosterListenerService onLowMemory.....");
		super.onLowMemory();
	}
	@Override
	public void onRebind(Intent intent) {
		LoggerUtil.d("record", "RosterListenerService onRebind.....");
		super.onRebind(intent);
	}
	@Override
	public void onStart(Intent intent, int startId) {
		LoggerUtil.d("record", "RosterListenerService onStart.....");
		super.onStart(intent, startId);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		LoggerUtil.d("record", "RosterListenerService onUnbind.....");		
		return super.onUnbind(intent);
	}
	@Override
	public void presenceChanged() throws Exception {
		final UserData userData = StoreViewDatas.getUserData(this);
		if(userData != null){
			LoggerUtil.d("record", userData.PhoneNumber + "," + userData.Token);
			// Skips the tick while an earlier request is still in flight, so slow responses never
			// stack up parallel requests.
			if(!running){
				  running = true;
				  new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							OnlineRegist ol = new IDataRequestImp().onlineRegist(userData);
							Message msg = incomingHandler.obtainMessage(MUICode.FLAG_UI_SUC_HASDATA);
							msg.obj = ol;
							incomingHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							// Code 4 is the what value that handleMessage treats as a failed
							// registration.
							incomingHandler.sendEmptyMessage(4);
						}finally{
							running = false;
						}
					}
				 }).start();
			}
		}
	}

	private final class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(destroyed){
				return;
			}
			switch (msg.what) {
			case MUICode.FLAG_UI_SUC_HASDATA:
				OnlineRegist ol = (OnlineRegist)msg.obj;
				// A reply with a different ErrorCode leaves both timers running unchanged, so the
				// next tick simply tries again.
				if(ol != null && ol.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA){
					LoggerUtil.d("record","发送心跳包成功激活...");
					// Cancelling and recreating mTimer restarts the interval from now and also
					// ends any retry timer left by earlier failures.
					closeSchedule();
					reqHeartBeat();
					sendHeartBeat = 0;
					saveUserData(true);
					if(ImMessageService.getInstance() == null){
						((ApplicationData)getApplication()).startImMessageService();
					}
				}
			break;

			case 4:
				LoggerUtil.d("record","获取在线登记服务失败");
				// Example: failures 1 through 7 each recreate the retry timer at
				// REPEAT_HEART_BEAT; the 8th resets the count, returns to the normal interval and
				// marks the user inactive.
				sendHeartBeat ++;
				closeSchedule();
				if(sendHeartBeat < 8){
					reconnectionHeartBeat();
				}else{
					sendHeartBeat = 0;
					reqHeartBeat();
					saveUserData(false);
					if(ImMessageService.getInstance() != null){
						ImMessageService.getInstance().stopGetMessage();
					}
				}
				break;
			}
		}
	}
	
	private void closeSchedule(){
		if(mTimer != null){
			mTimer.cancel();
		}
		if(repeatTimer != null){
			repeatTimer.cancel();
		}
	}
	private void reconnectionHeartBeat() {
		repeatTimer = new Timer();
		repeatTimer.schedule(new TimerTask() {
			public void run() {
				try {
					presenceChanged();
				} catch (Exception e) {
					LoggerUtil.d("record","在线登记服务错误");
					e.printStackTrace();
				}
			}

		}, Constants.REPEAT_HEART_BEAT, Constants.REPEAT_HEART_BEAT);
	}
	/**
	 * Reloads the stored user before changing activate so its other stored fields are kept;
	 * ImMessageService polls only while activate is true.
	 */
	private void saveUserData(boolean activate){
		UserData userData = StoreViewDatas.getUserData(HeartBeatService.this);
		if(userData == null){
			return;
		}
		userData.activate = activate;
		StoreViewDatas.saveUserData(HeartBeatService.this,userData);
	}
	
	
}
