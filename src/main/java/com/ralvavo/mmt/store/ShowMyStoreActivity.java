/*
 * Shows the shop named by the "perid_g" extra. init() fetches it on a worker thread behind a
 * loading view, and handleOtherMessage then shows the content, the network-error view, a login
 * redirect or an error toast. refreshView fills the labels: it uses the partner phone when the
 * shop's flags include DPARTNAR, and it builds the address from province, town, region and street.
 * From the content the user can open the visitor page or EditStoreActivity. A successful edit, or
 * a return from login while logged in, loads the shop again.
 */
package com.ralvavo.mmt.store;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.BounceScrollView;
import com.ralvavo.mmt.pojo.Area;
import com.ralvavo.mmt.pojo.ShowShopInfo;
import com.ralvavo.mmt.pojo.UserData;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;

public class ShowMyStoreActivity extends BaseActivity implements InitMethod
{
	@ViewInject(id=R.id.title_tv)
	private TextView title_tv;
	@ViewInject(id=R.id.tv_store_name)
	private TextView tv_store_name;
	@ViewInject(id=R.id.tv_contact_name)
	private TextView tv_contact_name;
	@ViewInject(id=R.id.tv_phone)
	private TextView tv_phone;
	@ViewInject(id=R.id.tv_address)
	private TextView tv_address;
	@ViewInject(id=R.id.tv_intro)
	private TextView tv_intro;
	@ViewInject(id=R.id.layout3,visibility=View.GONE)
	private LinearLayout layout3;
	
	@ViewInject(click="onClick",id=R.id.layout_store_visitor)
	private LinearLayout layout_store_visitor;
	@ViewInject(id=R.id.layout_store_header_mn,rgb="243,243,243")
	private LinearLayout layout_store_header_mn;
	@ViewInject(click="onClick",id=R.id.layout_store_edit)
	private LinearLayout layout_store_edit;
	
	@ViewInject(id=R.id.bounce_scroll_view)
	private BounceScrollView bounce_scroll_view;
	@ViewInject(id=R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	@ViewInject(id=R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	@ViewInject(id=R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	@ViewInject(click="retryLoadDataClick",id=R.id.mmt_error_retrybtn)
    private Button mmt_error_retrybtn;
	
	private Area province;
	private Area town;
	
	private static final int EDIT_SHOP=0x001;
	
	/**
	 * Tag passed to onNext and onError; handleOtherMessage treats a success message as the shop
	 * load only when its obj text equals this value.
	 */
	private static final String SHOW_SHOP="ShowShop";
	
	private String perid_g;
	private int pcaid;
	private Area region;
	private UserData userData;
	
	private ShowShopInfo shopInfo;
	/**
	 * True while a load thread runs, so repeated init calls, for example from retry or
	 * onActivityResult, start no second fetch; the finally block resets it.
	 */
	private boolean runningStore=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_manage_activity);
		if(getIntent()!=null)
		{
			perid_g=getIntent().getStringExtra("perid_g");
			// The title comes from the caller rather than a fixed string.
			title_tv.setText(getIntent().getStringExtra("title"));
		}
		init();
	}
	
	@Override
	public void init()
	{
		// The loading view is shown even when a fetch is already running and no new thread starts.
		setLoadLoadingView(mmt_data_loading, bounce_scroll_view);
		if(!runningStore)
		{
			runningStore=true;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						shopInfo=dataReq.getManageShopInfo(perid_g);
						onNext(SHOW_SHOP);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						onError(SHOW_SHOP);
					}finally
					{
						//一定要保证到这一步的时候runningStore的值变为false
						 runningStore=false;
					}
				}
			}).start();
		}
	}

	@Override
	protected void handleOtherMessage(Message msg)
	{
		switch(msg.what)
		{
			case 4:
			{
				//代表网络出现问题
				setLoadNetErrorView(mmt_data_error, mmt_data_loading);
				break;
			}
			case MUICode.FLAG_UI_SUC_HASDATA:
			{
				if(msg.obj!=null && msg.obj.toString().equals(SHOW_SHOP))
				{
					// The content view replaces the loading view only on success; the other
					// branches leave the views as they are.
					if(shopInfo!=null && shopInfo.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA)
					{
						setLoadResultView(this.mmt_data_loading, bounce_scroll_view);
						refreshView();
					}
					else if(shopInfo!=null && shopInfo.ErrorCode==MUICode.DATA_NO_LOGIN)
					{
						ToastUtil.showToast(ShowMyStoreActivity.this, shopInfo.ErrorMessage);
						// 107 is the request code that onActivityResult checks, together with
						// getLoginState, before loading again.
						redirectUserStateForResult(107);
					}
					else if(shopInfo!=null)
					{
						ToastUtil.showToast(ShowMyStoreActivity.this, shopInfo.ErrorMessage);
					}
					else
					{
						if(detectionUserState())
							ToastUtil.showToast(ShowMyStoreActivity.this, R.string.request_error);
					}
				}
				break;
			}
		}
	}

	private void refreshView()
	{
		if(shopInfo!=null)
		{
			tv_store_name.setText(""+shopInfo.Data.ShopName);
			tv_contact_name.setText(TextUtils.isEmpty(shopInfo.Data.LinkMan)?"":shopInfo.Data.LinkMan);
			// The partner branch is taken when MFlagID has every bit of DPARTNAR set. If
			// DPARTNAR's value were 4, an MFlagID of 6 would match (6 & 4 == 4) but 2 would not.
			// The partner number and extension are then put into the mobile_format string and
			// rendered as HTML.
			if((EnumInterface.ShopType.DPARTNAR.getData() & shopInfo.Data.MFlagID)==EnumInterface.ShopType.DPARTNAR.getData())
				tv_phone.setText(Html.fromHtml(String.format(getString(R.string.mobile_format),
						TextUtils.isEmpty(shopInfo.Data.ThirdpartnarPhoneNumber)?"":shopInfo.Data.ThirdpartnarPhoneNumber,
						TextUtils.isEmpty(shopInfo.Data.ThirdpartnarPhoneNumberExtensionNumber)?"":shopInfo.Data.ThirdpartnarPhoneNumberExtensionNumber)));
			else
				tv_phone.setText(TextUtils.isEmpty(shopInfo.Data.LinkTell)?"":shopInfo.Data.LinkTell);
			tv_intro.setText(""+shopInfo.Data.Introduce);
			pcaid=shopInfo.Data.AddressID;
			// Reset before the lookup so that a reload with a different AddressID keeps no levels
			// from the earlier shop.
			town=null;
			province=null;
			region=operater.findRegion(pcaid);
			if(region!=null)
			{
				town=operater.findTown(region.ParentID);
				if(town!=null)
					province=operater.findProvince(town.ParentID);
			}
			StringBuilder sBuilder=new StringBuilder();
			if(province!=null)
			{
				sBuilder.append(province.PCAName)
				.append(town.PCAName)
				.append(region.PCAName);
			}
			// The street address follows the area names directly, with no separator.
			sBuilder.append(shopInfo.Data.Address);
			tv_address.setText(sBuilder.toString());
		}
	}
	
	public void retryLoadDataClick(View v)
	{
		// Switches the error views back to loading before fetching again.
		setRetryView(this.mmt_data_loading, mmt_data_server_error, mmt_data_error, bounce_scroll_view);
		init();
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.layout_store_visitor:
			{
				Bundle pBundle=new Bundle();
				pBundle.putSerializable("perid_g", shopInfo.Data.PerID_G);
				openActivity(MyStoreActivity.class, pBundle);
				break;
			}
			case R.id.layout_store_edit:
			{
				Bundle shopInfoBundle=new Bundle();
				// "shopInfo" is the key EditStoreActivity reads in init to prefill its form;
				// EDIT_SHOP is also the result code it returns after a successful save.
				shopInfoBundle.putSerializable("shopInfo", shopInfo.Data);
				openForResultActivity(EditStoreActivity.class, shopInfoBundle,EDIT_SHOP);
				break;
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reloads after a successful edit so the changes show.
		if(requestCode==EDIT_SHOP && resultCode==EDIT_SHOP)
		{
			init();
		}
		else if(requestCode==107 
				&& resultCode==107 && getLoginState())
		{
			init();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void back(View v)
	{
		// When the shop can be favorited but is no longer a favorite, the caller gets result
		// EDIT_SHOP with this shop's PerID; otherwise the screen just finishes.
		if(shopInfo!=null
				&&shopInfo.Data!=null
				&& shopInfo.Data.CanFavorite
				&& !shopInfo.Data.IsFavorite)
		{
			LoggerUtil.d("magic", "你已经取消了收藏..");
			Bundle pBundle=new Bundle();
			pBundle.putInt("PerID", shopInfo.Data.PerID);
			setResultToActivity(EDIT_SHOP, pBundle);
		}
		else
			finish();
	}
	
	/**
	 * 设置返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press of the back key, not auto-repeat, calls back(null); the event is
		// still passed on to super.onKeyDown.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0)
		{
			back(null);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy()
	{
		// References are cleared before recycleGC and super.onDestroy run.
		shopInfo=null;
		province=null;
		town=null;
		region=null;
		recycleGC();
		super.onDestroy();
	}
}
