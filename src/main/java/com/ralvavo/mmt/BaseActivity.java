/*
 * Abstract base for the app's screens that fills shared state on first creation (the application
 * object, a static database operator and the static screen size) and routes results of data work
 * back to the subclass. Any thread calls onNext or onError, which build a Message with a what
 * code, an optional obj and an optional Bundle; sendMessage queues it and MyHandler hands it to
 * the subclass's handleOtherMessage on the main thread. The rest is shared helpers: toggling
 * loading, result and error views, login checks that open LoginActivity, one reusable loading
 * dialog, and activity launching. It also handles back and menu keys with an exit dialog and
 * logout prompt.
 */
package com.ralvavo.mmt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.ralvavo.mmt.common.app.ApplicationData;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.IDataRequest;
import com.ralvavo.mmt.common.data.IDataRequestImp;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.ImMessageService;
import com.ralvavo.mmt.common.view.ExitDailog;
import com.ralvavo.mmt.common.view.OptLoadingDailog;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.db.DBOperate;
import com.ralvavo.mmt.home.HomeActivity;
import com.ralvavo.mmt.im.ImContractsActivity;
import com.ralvavo.mmt.personal.LoginActivity;
import com.ralvavo.mmt.personal.SettingActivity;
import com.ralvavo.mmt.pojo.RecordUserData;
import com.ralvavo.mmt.pojo.UserData;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.utils.AvailableSpaceHandler;
import net.tsz.afinal.utils.Utils;

import java.util.concurrent.FutureTask;

public abstract class BaseActivity extends FinalActivity{
	/**
	 * Created while the activity is constructed on the main thread, so the handler binds to the
	 * main looper and messages sent from any thread are handled there.
	 */
	private MyHandler handler = new MyHandler();
	protected IDataRequest dataReq = new IDataRequestImp();
	/**
	 * Static and shared by every subclass: built once from the context of whichever activity runs
	 * onCreate first, then reused.
	 */
	public static DBOperate operater;
	/**
	 * Only when true does onKeyDown take over the back and menu keys; the default false leaves
	 * both keys to the framework.
	 */
	public boolean keyBack ;//是否允许通过back键（禁止）返回
	/**
	 * Measured once by the first activity created; zero means not yet measured.
	 */
	public static int screenWidth,screenHeight;//手机屏幕的高宽
	
	/**
	 * Request code that detectionUserState passes to LoginActivity, so a subclass's
	 * onActivityResult can recognise that return.
	 */
	public static final int NO_LOGIN = 107;//当前用户没有登录
	private DisplayMetrics dm;
	private int keyBackClickCount=0;
	
	protected ApplicationData alData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(alData == null){
			alData = (ApplicationData)getApplication();
		}
		if(operater == null){
			operater = new DBOperate(this);
		}
		//获得手机的现实信息，
		if(screenWidth == 0 || screenHeight == 0){
			// Runs only while a dimension is still zero, so every later activity keeps the values
			// from this first measurement.
			dm = new DisplayMetrics(); 	  
		    getWindowManager().getDefaultDisplay().getMetrics(dm);  
		    screenWidth = dm.widthPixels;  
		    screenHeight = dm.heightPixels;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}	
	
	/**
	 * 连接到服务
	 */
	public void onConnect(int serviceCode){}
	/**
	 * 断开服务
	 */
	public void onDisConnect(){}
	/**
	 * 未读消息数: the tabs' title-bar badge
	 */
	protected void showNotReadCount(TextView badge) {
		// With no message service running the count is 0 and the badge is hidden; 7 shows "7",
		// while 100 or more, e.g. 150, shows "99+".
		int count = ImMessageService.getInstance() != null ? ImMessageService.getInstance().getNotReadCount() : 0;
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		badge.setText(count >= 100 ? "99+" : String.valueOf(count));
	}
	/**
	 * 消息发送机制
	 * @param msg
	 */
	public void sendMessage(Message msg){
		int msgid = msg.what;
		// Queues the message; handleOtherMessage later receives it on the main thread in the order
		// sent, whichever thread called this.
		handler.sendMessage(msg);
	}
	/**
	 * 数据下一步操作（成功即当前操作）
	 */
	public void onNext(){
		// Each call builds a new Message because a Message already sent to the queue cannot be
		// sent again; each call keeps its own in a local variable.
		Message myMsg = new Message();
		myMsg.what = MUICode.FLAG_UI_SUC_HASDATA;
		sendMessage(myMsg);
	}
	/**
	 * 数据下一步操作（成功即当前操作）
	 * @param flag //成功标示
	 */
	public void onNext(int flag){
		// The caller's flag becomes what, so a subclass can tell several kinds of success apart in
		// handleOtherMessage.
		Message myMsg = new Message();
		myMsg.what = flag;
		sendMessage(myMsg);
	}
	/***
	 * 数据下一步操作（成功即当前操作）
	 * @param object
	 */
	public void onNext(Object object){
		Message myMsg = new Message();
		myMsg.what = MUICode.FLAG_UI_SUC_HASDATA;
		myMsg.obj = object;
		sendMessage(myMsg);
	}
	
	/**
	 * 数据下一步操作（成功即当前操作）
	 * @param object
	 */
	public void onNext(int flag,Object object){
		Message myMsg = new Message();
		myMsg.what = flag;
		myMsg.obj = object;
		sendMessage(myMsg);
	}
	
	public void onNext(int flag,Object object,Bundle bundle ){
		Message myMsg = new Message();
		myMsg.what = flag;
		myMsg.obj = object;
		// The Bundle carries extra values besides obj; the subclass reads it with getData.
		myMsg.setData(bundle);
		sendMessage(myMsg);
	}
	
	/**
	 * 数据下一步操作（失败即当前错误）
	 */
	public void onError(){
		Message myMsg = new Message();
		// Both no-code error overloads use the literal code 4, so handleOtherMessage must treat
		// what == 4 as the generic failure case.
		myMsg.what = 4;
		sendMessage(myMsg);
	}
	
	/**
	 * 数据下一步操作（失败即当前错误）
	 * @param errorMsg 错误信息
	 */
	public void onError(String errorMsg){
		Message myMsg = new Message();
		myMsg.what = 4;
		myMsg.obj = errorMsg;
		sendMessage(myMsg);
	}
	
	/**
	 * 提供错误机制
	 * @param what
	 */
	public void onError( int what){
		Message myMsg = new Message();
		// Successes and errors share one queue and one handler, so the subclass distinguishes them
		// only by the what value chosen here.
		myMsg.what = what;
		sendMessage(myMsg);
	}
	
	/**
	 * 提供错误机制
	 * @param errorStatus
	 * @param errorMsg
	 */
	public void onError( int errorStatus,Object errorMsg){
		Message myMsg = new Message();
		myMsg.what = errorStatus;
		myMsg.obj = errorMsg;
		sendMessage(myMsg);
	}
	
	/**
	 * Runs step on the UI thread, where the adapters read their lists, and waits for it, so a
	 * worker changes rows only there and reads them afterwards; what step throws is thrown here.
	 */
	public void onUiThread(Runnable step) throws Exception {
		// The task is wrapped with a null result; get blocks the worker until the UI thread has
		// run it. An exception from step arrives wrapped in ExecutionException. Called from the UI
		// thread itself, runOnUiThread runs the task at once and get returns immediately.
		FutureTask<Void> task = new FutureTask<Void>(step, null);
		runOnUiThread(task);
		task.get();
	}
	
	/**
	 * 处理信息
	 * @param msg
	 */
	protected abstract void handleOtherMessage(Message msg);
	/**
	 * 消息处理机制
	 */
	private final class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Every message, success or error, goes to the single abstract hook; this class
			// handles none itself.
			handleOtherMessage(msg);
		}
	}
	
	
	/**
	 * 进行加载初始化
	 */
	public void setLoadLoadingView(View mmt_data_loading, View show_view){
			// Entry state: loading indicator shown and content hidden; the other set methods move
			// to result, empty or error states.
			mmt_data_loading.setVisibility(View.VISIBLE);
			show_view.setVisibility(View.GONE);
	}
	
	/**
	 * 加载成功显示有结果数据
	 */
	public void setLoadResultView(View mmt_data_loading, View show_view){	
		mmt_data_loading.setVisibility(View.GONE);
		show_view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 加载成功显示无结果数据
	 */
	public void setLoadResultNoData(View mmt_data_loading, View show_view){
		mmt_data_loading.setVisibility(View.GONE);
		show_view.setVisibility(View.GONE);
	}
	
	
	/**
	 * 加载网络失败异常显示
	 */
	public void setLoadNetErrorView(View mmt_data_error,View mmt_data_loading){
			mmt_data_error.setVisibility(View.VISIBLE);
			mmt_data_loading.setVisibility(View.GONE);
	}
		
	/**
	 * 加载服务器失败异常显示
	 */
	public void setLoadErrorView(View mmt_data_loading,View mmt_data_server_error, View show_view){
		mmt_data_loading.setVisibility(View.GONE);
		mmt_data_server_error.setVisibility(View.VISIBLE);
		show_view.setVisibility(View.GONE);
	}

	public void setRetryView(View mmt_data_loading, View mmt_data_server_error,View mmt_data_error, View show_view){
		// Retry goes back to the loading state and hides both error views and the content.
		mmt_data_loading.setVisibility(View.VISIBLE);
		mmt_data_server_error.setVisibility(View.GONE);
		mmt_data_error.setVisibility(View.GONE);
		show_view.setVisibility(View.GONE);
	}


	/**
	 * 初始化，检测用户状态
	 */
	public void init(){
		detectionUserState();
	}
	
	/**
	 * @return 如果不验证成功，跳转到登录
	 * @return 只有验证成功，才返回真
	 */
	public boolean detectionUserState(){
		// Also true when no user is stored; only a stored user whose activate is false counts as
		// logged out, and then LoginActivity opens for result with NO_LOGIN.
		boolean isActivate = true;
		UserData userData = StoreViewDatas.getUserData(this);
		if(userData!=null && userData.activate == false){
			openForResultActivity(LoginActivity.class, NO_LOGIN);
			isActivate =  false;
		}
		return isActivate;
	}
	
	/**
	 * 用户退出
	 */
	public void updateUserState(){
		UserData userData = StoreViewDatas.getUserData(this);
		// Marks the stored user as logged out and saves it, so every later check in this class
		// sees activate false.
		userData.activate = false;
		StoreViewDatas.saveUserData(this, userData);
	}
	
	public void redirectUserState(){
		// The order matters: the user must be saved as inactive first, or the check that follows
		// would find an active user and not open the login screen.
		updateUserState();
		detectionUserState();
	}
	
	public void redirectUserStateForResult(int reqCode){
		updateUserState();
		detectionUserStateForResult(reqCode);
	}
	/**
	 * @param reqCode 请求码
	 */
	public void detectionUserStateForResult(int reqCode){
		// Same test as detectionUserState but with the caller's request code and no return value.
		UserData userData = StoreViewDatas.getUserData(this);
		if(userData!=null && userData.activate == false){
			openForResultActivity(LoginActivity.class, reqCode);
		}
	}

	/**
	 * @return 如果不登陆状态，跳转到登录
	 * @return 只有登录状态，才返回真
	 */
	public boolean detectionLoginState(){
		boolean isLogin =  true;
		UserData userData = StoreViewDatas.getUserData(this);
		if(userData!=null && userData.activate == false){
			// Unlike detectionUserState, this starts the login screen without a result, passing
			// the noLogin flag.
			toLogin();
			isLogin =  false;
		}
		return isLogin;
	}
	
	public boolean getLoginState(){
		boolean isLogin =  true;
		// Same test as detectionLoginState without any navigation, for callers that only need the
		// answer.
		UserData userData = StoreViewDatas.getUserData(this);
		if(userData!=null && userData.activate == false){
			isLogin =  false;
		}
		return isLogin;
	}
	
	/**
	 * 跳到登录界面
	 */
	public void toLogin() {
		Bundle pBundle = new Bundle();
		// LoginActivity receives the "noLogin" extra set to true.
		pBundle.putBoolean("noLogin", true);
		openActivity(LoginActivity.class, pBundle);
	}
	
	
	/**
	 * 点击返回键
	 * @param v
	 */
	public void back(View v) {
		finish();
	}
	
	/**
	 * 点击设置键
	 * @param v
	 */
	public void set(View v) {
		openActivity(SettingActivity.class);
	}
	
	
	public void im(View v){
		openActivity(ImContractsActivity.class);
	}
	
	/**
	 * 给listView设置更多 脚,添加那个跟多 布局
	 * @param listView
	 * @param footerView
	 */
	public void addMore(ListView listView,View footerView){
		// Footer for paged lists; removeFooterView takes it away when a list is refreshed.
		listView.addFooterView(footerView);
	}
	
	/**
	 * ListView 刷新用 移除更多
	 * @param listView
	 * @param footerView
	 */
	public void removeFooterView(ListView listView,View footerView){
		listView.removeFooterView(footerView);
	}
	
	
	/**
	 * 跟多 浏览 状态
	 * @param iv_progress
	 * @param tv_more
	 */
	public void onView(ProgressBar iv_progress ,TextView tv_more){
		// The footer has three states: onView shows the "more" text, onPreView shows progress, and
		// noNetViewStatus hides both.
		iv_progress.setVisibility(View.GONE);
		tv_more.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 跟多 加载 状态
	 * @param iv_progress
	 * @param tv_more
	 */
	public void onPreView(ProgressBar iv_progress ,TextView tv_more){
		iv_progress.setVisibility(View.VISIBLE);
		tv_more.setVisibility(View.GONE);
	}
	
	
	/**
	 * 无网络 状态
	 * @param iv_progress
	 * @param tv_more
	 */
	public void noNetViewStatus(ProgressBar iv_progress ,TextView tv_more){
		iv_progress.setVisibility(View.GONE);
		tv_more.setVisibility(View.GONE);
	}
	
	
	/**
	 * One loading dialog kept at a time; its message and cancelable flag are set only when it is
	 * built.
	 */
	private OptLoadingDailog optDailog;
	
	/**
	 * 取消对话框
	 */
	public void optDailogDismiss(){
		// Only a showing dialog is dismissed and cleared; a hidden one is kept and its old message
		// reused.
		if(optDailog != null && optDailog.isShowing()){
			optDailog.dismiss();
			optDailog = null;
		}
	}

	/**
	 * 显示对话框
	 * @param msg
	 */
	public void optDailogShow(String msg){
		
		// If a dialog already exists, msg is ignored and the existing dialog's text stays.
		if(optDailog == null){
			optDailog = new OptLoadingDailog(this,msg);
		}
		
		if(optDailog == null || !optDailog.isShowing()){
			optDailog.show();
		}
	}
	
	public void optDailogShow(int msg){
		if(optDailog == null){
			optDailog = new OptLoadingDailog(this,getString(msg));
		}
		
		if(optDailog == null || !optDailog.isShowing()){
			optDailog.show();
		}
	}
	
	public void optDailogShow(String msg,boolean cancelable){
		if(optDailog == null){
			optDailog = new OptLoadingDailog(this,msg);
			// The cancelable flag is applied only when a new dialog is built here.
			optDailog.setCancelable(cancelable);
		}
		if(optDailog == null || !optDailog.isShowing()){
			optDailog.show();
		}
	}
	
	
	/**
	 * 打开activity
	 * 
	 * @param pClass
	 */
	public void openActivity(Class<?> pClass) {
		openActivity(pClass, null);
	}
	public void openActivity(Class<?> pClass, Bundle pBundle) {
		// Explicit intent to the given class; the bundle's extras are copied only when it is
		// non-null.
		Intent intent = new Intent(this, pClass);
		if (pBundle != null) {
			intent.putExtras(pBundle);
		}
		startActivity(intent);
	}
	public void openActivity(String pAction) {
		openActivity(pAction, null);
	}
	public void openActivity(String pAction, Bundle pBundle) {
		// Implicit intent resolved by action string, with the same extras handling.
		Intent intent = new Intent(pAction);
		if (pBundle != null) {
			intent.putExtras(pBundle);
		}
		startActivity(intent);
	}
	
	/**
	 *  打开activity for result
	 * 
	 * @param pClass
	 * @param reqCode 请求码
	 */
	public void openForResultActivity(Class<?> pClass,int reqCode) {
		openForResultActivity(pClass, null, reqCode);
	}
	public void openForResultActivity(Class<?> pClass, Bundle pBundle,int reqCode) {
		Intent intent = new Intent(this, pClass);
		if (pBundle != null) {
			intent.putExtras(pBundle);
		}
		// The started activity's result comes back to onActivityResult with reqCode.
		startActivityForResult(intent, reqCode);
	}
	public void openForResultActivity(String pAction, int reqCode) {
		openForResultActivity(pAction, null, reqCode);
	}
	public void openForResultActivity(String pAction, Bundle pBundle,int reqCode) {
		Intent intent = new Intent(pAction);
		if (pBundle != null) {
			intent.putExtras(pBundle);
		}
		startActivityForResult(intent, reqCode);
	}
	
	/**
	 * 设置返回值并关闭当前activity
	 * @param resultCode
	 * @param pBundle
	 */
	public void setResultToActivity(int resultCode,Bundle pBundle) {
		Intent intent = new Intent();
		if (pBundle != null) {
			intent.putExtras(pBundle);
		}
		// The result is set before finish, so the caller's onActivityResult receives resultCode
		// and the extras.
		setResult(resultCode, intent);
		finish();
	}
	/**
	 * 返回指定的操作码
	 * @param resultCode
	 */
	public void setResultToActivity(int resultCode) {
		Intent intent = new Intent();
		setResult(resultCode, intent);
		finish();
	}
	
		
	/**
	 * 关闭输入法窗口
	 */
	public void closeInputWin(EditText editText){
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);//获取到输入法管理器
		// The window is hidden only when the input method reports active; HIDE_NOT_ALWAYS leaves a
		// keyboard that was shown explicitly by the user.
		if(inputMethodManager!=null && inputMethodManager.isActive()){//当输入法是开启状态时，关闭输入法窗口
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 打开输入法窗口
	 */
	public void openInputWin(EditText editText){
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);//获取到输入法管理器
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
		inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	}
	 
	
	/**
	    * 切割指定的图片
	    * @param uri
	    * @param outputX
	    */
	public void  cropImageUri(Uri uri, int outputX, int outputY,int requestCode) {  
		try{
		    // Asks a crop activity for a square (1:1) JPEG of outputX by outputY, written back
		    // over the same uri rather than returned as a bitmap; any failure to start is printed
		    // and swallowed.
		    Intent intent = new Intent("com.android.camera.action.CROP");  
		    intent.setDataAndType(uri, "image/*");  
		    intent.putExtra("crop", "true");  
		    intent.putExtra("aspectX", 1);  
		    intent.putExtra("aspectY", 1);  
		    intent.putExtra("outputX", outputX);  
		    intent.putExtra("outputY", outputY);  
		    intent.putExtra("scale", true);  
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);  
		    intent.putExtra("return-data", false);  
		    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  
		    intent.putExtra("noFaceDetection", true); // no face detection  	    
		    startActivityForResult(intent, requestCode);   
		}catch(Exception e){
			e.printStackTrace();
		}   
	}  
	
	/**
	 * 判断当前用户的认证的状态
	 */
	public boolean getIDCardAuthState(){
		// The stored state is compared with four enum values: the first three show a toast and
		// return false, success returns true, and any other value returns false without a toast.
		if(StoreViewDatas.getUserData(this).IDCardAuthState == EnumInterface.IDCardAuthState.UN_AUTHERIZED.getData()){
			ToastUtil.showToast(this, getString(R.string.tv_un_autherized));
		} else if(StoreViewDatas.getUserData(this).IDCardAuthState == EnumInterface.IDCardAuthState.AU_THENTICATION.getData()){
			ToastUtil.showToast(this, getString(R.string.tv_au_thentication));
		} else if(StoreViewDatas.getUserData(this).IDCardAuthState == EnumInterface.IDCardAuthState.AU_THENTICATION_FAILED.getData()){
			ToastUtil.showToast(this, getString(R.string.tv_au_thentication_failed));
		} else if(StoreViewDatas.getUserData(this).IDCardAuthState == EnumInterface.IDCardAuthState.AU_THENTICATION_SUCCESS.getData()){
			return true;
		}
		
		return false;
	}
	
	public boolean isOpenShop(){
		boolean result = false;
		// A user without an open shop gets a toast and this activity is finished, unless it is a
		// tab: finishing a tab would close the whole tab host.
		if(StoreViewDatas.getUserData(this).IsOpenShop){
			 result = true;
		} else {
			ToastUtil.showToast(this, getString(R.string.is_not_open_authority));
			// getParent is null when this activity is not embedded in a tab host.
			if(getParent() == null)
				finish();
		}
		return result;
	}
	/**
	 * 判断当前用户是否具有订单权限
	 */
	public boolean forwardOrderActivity(){
		RecordUserData rsData = StoreViewDatas.getRecordUserData(this);
		// Passes only when both PhoneNumber and NickName pass Utils.isCheck and isDefferent is
		// false; it then opens XMTabActivity on tab 2 (commodity uses tab 3).
		if(Utils.isCheck(rsData.PhoneNumber) && Utils.isCheck(rsData.NickName) && !rsData.isDefferent){
			Bundle tab = new Bundle();
			tab.putInt("tab",2);
			openActivity(XMTabActivity.class, tab);
			return true;
		} 
		return false;			
	}
	
	/**
	 * 判断当前用户是商品权限
	 */
	public boolean forwardCommodityActivity(){
		RecordUserData rsData = StoreViewDatas.getRecordUserData(this);
		if(Utils.isCheck(rsData.PhoneNumber) && Utils.isCheck(rsData.NickName) && !rsData.isDefferent){
			Bundle tab = new Bundle();
			tab.putInt("tab",3);
			openActivity(XMTabActivity.class, tab);
			return true;
		} 	
		return false;
	}
	
	public boolean isMemorySizeAvailableAndroid() throws Exception{
		// When the space check fails, a toast is shown and false returned; exceptions from the
		// check reach the caller.
		if(!AvailableSpaceHandler.isMemorySizeAvailableAndroid(204800L,true)){//内存空间不足
			ToastUtil.showToast(this, getString(R.string.memory_size_less_available));
			return false;
		}
		return true;
	}
	
	/**
	 * 垃圾回收
	 */
	public void recycleGC(){
		// System.gc only asks the VM to collect; the call may return before any collection
		// happens.
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both statistics agents are told of each resume here and of each pause in onPause, so the
		// calls stay paired.
		StatService.onResume(this);
		MobclickAgent.onResume(this);
		keyBackClickCount = 0;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//按下回退按钮
		if (keyCode == KeyEvent.KEYCODE_BACK && keyBack) {
			// The class match is exact, so a subclass of HomeActivity takes the else branch. The
			// home screen sends the launcher HOME intent, putting the app in the background
			// without finishing; any other screen switches the tab host to tab 0. Returning true
			// consumes the key.
			if(this.getClass()==HomeActivity.class){
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
			}else{
				XMTabActivity.mTabHost.setCurrentTab(0);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && keyBack) {
			//按下菜单按钮
			if(dialog == null){
				dialog = new ExitDailog(this);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelStateButton("", new ExitDailog.OnStateChangeListener() {
					@Override
					public void onStateChange() {
						UserData userData = StoreViewDatas.getUserData(BaseActivity.this);
						// A logged-in user with a non-empty token gets the logout prompt; anyone
						// else just finishes this activity.
						if(userData != null && userData.activate && !TextUtils.isEmpty(userData.Token)){
							showNotify();
						}else{
							finish();
						}
					}
				});
			}
			if(dialog.isShowing()){
				dialog.cancel();
			}else{
				dialog.show();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	private ExitDailog dialog;
	private PromptDialog popDialog;
	
	private void showNotify(){
		// The prompt is built once and reused; its neutral button has an empty listener.
		if(popDialog == null){
			popDialog = new PromptDialog(this);
			popDialog.setMessage(getString(R.string.exit));
			popDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener() {
				@Override
				public void onStateChange() {
					optDailogShow(getString(R.string.obtain_logouting));
					// Stopping message polling and the heartbeat service runs on a new thread
					// while the loading dialog shows, and that thread then calls finish.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(ImMessageService.getInstance() != null){
								ImMessageService.getInstance().stopGetMessage();
							}
							alData.closeHeartBeatService();
							finish();
						}
					}).start();
				}
			});
			popDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener() {
				@Override
				public void onStateChange() {
				}
			});
		}
		popDialog.show();
	}
}
