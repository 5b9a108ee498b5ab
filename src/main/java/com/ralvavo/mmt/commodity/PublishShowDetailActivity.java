/*
 * Previews a product introduction. The "introduce" extra is loaded into the WebView through
 * Utils.loadDataWithBaseURL, and the "title" extra replaces the default title. Each extra is
 * applied only when Utils.isCheck accepts it.
 */
package com.ralvavo.mmt.commodity;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**
 * 商品介绍预览
 */
public class PublishShowDetailActivity extends BaseActivity implements InitMethod{

	@ViewInject(id=R.id.title_tv,textId=R.string.product_detail_intro)
	private TextView title_tv;
	
	@ViewInject(id=R.id.tv_detail)
	private WebView myWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_show_detail);
		
		init();
		
		if(getIntent()!=null)
		{
			if(Utils.isCheck(getIntent().getStringExtra("introduce")))
			{
				Utils.loadDataWithBaseURL(myWebView, getIntent().getStringExtra("introduce"));
			}
			
			if(Utils.isCheck(getIntent().getStringExtra("title")))
			{
				title_tv.setText(getIntent().getStringExtra("title"));
			}
		}
	}

	@Override
	public void init() {
		
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		
	}

}
