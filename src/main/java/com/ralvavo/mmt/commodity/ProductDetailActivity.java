/*
 * Shows a product's HTML introduction, passed as the productIntroduce extra, in a WebView with
 * JavaScript and zoom enabled. onCreate configures the WebView and reads the extra. onResume loads
 * the content each time the screen returns. onKeyDown makes Back walk the WebView's history before
 * leaving the activity.
 */
package com.ralvavo.mmt.commodity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

public class ProductDetailActivity extends BaseActivity implements InitMethod
{
	@ViewInject(id= R.id.title_tv, textId=R.string.product_detail) 
	private TextView title_tv;
	@ViewInject(id= R.id.txtContent)
	private TextView txtContent;
	@ViewInject(id= R.id.detailLayout)
	private WebView detailLayout;
	/**
	 * HTML from the intent, kept so that onResume can load it.
	 */
	private String productIntroduce;
	@ViewInject(id=R.id.mmt_data_loading)
    private RelativeLayout mmt_data_loading;//正在加载界面
    @ViewInject(id=R.id.mmt_data_server_error)
    private RelativeLayout mmt_data_server_error;//服务异常界面
    @ViewInject(id=R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail);
		detailLayout.getSettings().setJavaScriptEnabled(true);
		detailLayout.getSettings().setSupportZoom(true);
		detailLayout.getSettings().setBuiltInZoomControls(true);
		
		//覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
		detailLayout.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
            	view.loadUrl(url);//使用当前WebView处理跳转        
                return true;//true表示此事件在此处被处理，不需要再广播
            }
        });
		detailLayout.setWebChromeClient(new WebChromeClient() {});
		
		Intent it = this.getIntent();
		if(it!=null)
		{
			productIntroduce = it.getStringExtra("productIntroduce");
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(!TextUtils.isEmpty(productIntroduce))
		{
			// Runs on every resume, so the content is reloaded after returning to this screen; an
			// empty or missing extra leaves the view blank.
			Utils.loadDataWithBaseURL(detailLayout,productIntroduce);
		}
	}
	
	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCoder, KeyEvent event)
    {
		// Back navigates within the WebView only when it has history; otherwise the key goes to
		// the activity's default handling.
		boolean flag = detailLayout.canGoBack();
	    if (flag && keyCoder == KeyEvent.KEYCODE_BACK)
	    {
	    	//返回上一级
	    	detailLayout.goBack();
	    	return true;
		} 
		return super.onKeyDown(keyCoder, event);
	}
}
