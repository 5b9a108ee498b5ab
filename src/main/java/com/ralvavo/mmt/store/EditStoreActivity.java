/*
 * Lets the user open a new shop or edit an existing one. When a ShopInfo arrives in the intent
 * under "shopInfo", the form is prefilled and the shop's address is resolved from region up to
 * province; otherwise the form starts empty under the open-shop title. The intro and the
 * province/city/area choice come back from StoreIntroActivity and AddressPCAActivity through
 * onActivityResult, and the vaild methods check the text fields when they lose focus. save()
 * repeats those checks and copies the fields into saveShopInfo. It then either closes at once when
 * nothing changed or sends the data on a worker thread, whose reply handleOtherMessage turns into
 * a toast and a result.
 */
package com.ralvavo.mmt.store;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.personal.AddressPCAActivity;
import com.ralvavo.mmt.pojo.Area;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.ShopInfo;
import com.ralvavo.mmt.pojo.ShopManageInfoCS;
import com.ralvavo.mmt.pojo.UserData;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

public class EditStoreActivity extends BaseActivity implements InitMethod
{
	@ViewInject(id=R.id.title_tv,textId=R.string.edit_store_msg)
	private TextView title_tv;
	/**
	 * The itemFocusClick names point at the public two-argument vaild methods, which check a field
	 * only when it loses focus.
	 */
	@ViewInject(id=R.id.et_name,itemFocusClick="vaildShopName")
	private EditText et_name;
	@ViewInject(id=R.id.et_address,itemFocusClick="vaildAddress")
	private EditText et_address;
	@ViewInject(id=R.id.et_contact_name,itemFocusClick="vaildContactName")
	private EditText et_contact_name;
	@ViewInject(id=R.id.et_mobile,itemFocusClick="vaildMobile")
	private EditText et_mobile;
	@ViewInject(id=R.id.tv_address)
	private TextView tv_address;
	@ViewInject(id=R.id.tv_intro)
	private TextView tv_intro;
	@ViewInject(click="selectAddressPCA",id=R.id.layout_address)
	private RelativeLayout layout_address;
	@ViewInject(click="storeIntroClick",id=R.id.layout_store_intro)
	private RelativeLayout layout_store_intro;
	@ViewInject(click="save",id=R.id.save_btn)
	private Button save_btn;
	/**
	 * Each layout_valid_* view starts hidden, and save() goes on only while every one of them is
	 * still GONE after the checks have run.
	 */
	@ViewInject(id=R.id.layout_valid_name,visibility=View.GONE)
	private LinearLayout layout_valid_name;
	@ViewInject(id=R.id.layout_valid_store_address,visibility=View.GONE)
	private LinearLayout layout_valid_store_address;
	@ViewInject(id=R.id.layout_valid_address,visibility=View.GONE)
	private LinearLayout layout_valid_address;
	@ViewInject(id=R.id.layout_valid_contact_name,visibility=View.GONE)
	private LinearLayout layout_valid_contact_name;
	@ViewInject(id=R.id.layout_valid_mobile,visibility=View.GONE)
	private LinearLayout layout_valid_mobile;
	@ViewInject(id=R.id.layout_valid_intro,visibility=View.GONE)
	private LinearLayout layout_valid_intro;
	
	@ViewInject(id=R.id.valid_shopname)
	private TextView valid_shopname;
	@ViewInject(id=R.id.valid_mobile)
	private TextView valid_mobile;
	@ViewInject(id=R.id.valid_contact_name)
	private TextView valid_contact_name;
	@ViewInject(id=R.id.valid_address)
	private TextView valid_address;
	@ViewInject(id=R.id.layout5)
	private LinearLayout layout5;
	
	/**
	 * The iv_*_right views start hidden and are shown by the matching vaild method once its field
	 * passes.
	 */
	@ViewInject(id=R.id.iv_name_right,visibility=View.GONE)
	private LinearLayout iv_name_right;
	@ViewInject(id=R.id.iv_contact_name_right,visibility=View.GONE)
	private LinearLayout iv_contact_name_right;
	@ViewInject(id=R.id.iv_address_right,visibility=View.GONE)
	private LinearLayout iv_address_right;
	@ViewInject(id=R.id.iv_phone_right,visibility=View.GONE)
	private LinearLayout iv_phone_right;
	/**
	 * Province, town and region are the three levels of the shop's address, found by walking
	 * ParentID upward from AddressID; refreshView joins their names only when province was found.
	 */
	private Area province;
	private Area town;
	private StringBuilder sBuilder;
	
	/**
	 * Result code returned to the caller after a successful save; ShowMyStoreActivity reloads the
	 * shop when it receives this code.
	 */
	private static final int EDIT_SHOP=0x001;
	/**
	 * Used as both the request and the result code for the address picker; save() also returns it
	 * when nothing was changed.
	 */
	private static final int OBTAIN_ADDRESS=0x003;
	
	private static final int REFRESH_VIEW=0x76;
	/**
	 * Request and result code for the intro editor; onActivityResult accepts the intro only when
	 * both codes match.
	 */
	private static final int STORE_INTRO=0x77;
	
	private ShopManageInfoCS shopManageInfoCS;
	
	/**
	 * Address id of the chosen area, where 0 means none was chosen; save() refuses to continue
	 * while it is 0, so a new shop needs a trip through the address picker.
	 */
	private int pcaid;
	private Area region;
	/**
	 * The shop passed in by the caller, or null when a new shop is being opened; it decides which
	 * success toast is shown and whether selectAddressPCA sends the current id.
	 */
	private ShopInfo shopInfo;
	/**
	 * Working copy that collects the edits and is sent by edit(); comparing its toString with
	 * shopInfo's tells save() whether anything changed.
	 */
	private ShopInfo saveShopInfo;
	/**
	 * Written by the worker thread in edit() and read when the FLAG_UI_SUC_HASDATA message is
	 * handled.
	 */
	private CommonEntity commonEntity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_store_activity);
		// init runs after setContentView so the injected views exist for the title and for
		// refreshView.
		init();
	}
	
	/**
	 * Only the five text fields are kept here. pcaid and the rest of saveShopInfo are set again by
	 * init() from the intent when the activity is recreated; the intro is put back on restore.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(outState!=null)
        {
        	outState.putString("name", et_name.getText().toString());
        	outState.putString("addr", et_address.getText().toString());
        	outState.putString("contact", et_contact_name.getText().toString());
        	outState.putString("tel", et_mobile.getText().toString());
        	outState.putString("intro", tv_intro.getText().toString());
        }
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState!=null)
        {
        	// Restore runs after onCreate, so init() has already filled the fields from the
        	// intent; these values replace them with what the user had typed.
        	et_name.setText(savedInstanceState.getString("name"));
        	et_address.setText(savedInstanceState.getString("addr"));
        	et_contact_name.setText(savedInstanceState.getString("contact"));
        	et_mobile.setText(savedInstanceState.getString("tel"));
        	tv_intro.setText(savedInstanceState.getString("intro"));
        	// The intro is also put into saveShopInfo because edit() sends saveShopInfo.Introduce,
        	// not the TextView's text.
        	saveShopInfo.Introduce=savedInstanceState.getString("intro");
        }
    }
	
	@Override
	public void init()
	{
		shopInfo=(ShopInfo) getIntent().getSerializableExtra("shopInfo");
		if(shopInfo!=null)
		{
			// Edits go to the copy so shopInfo keeps the original values for the unchanged check
			// in save().
			saveShopInfo=shopInfo.copy(shopInfo);
			pcaid=shopInfo.AddressID;
			// Example: the AddressID gives region, region.ParentID gives town, and town.ParentID
			// gives province; a level that is not found leaves the levels above it null and the
			// area label empty.
			region=operater.findRegion(pcaid);
			if(region!=null)
			{
				town=operater.findTown(region.ParentID);
				if(town!=null)
					province=operater.findProvince(town.ParentID);
			}
			// The values are shown through the REFRESH_VIEW case of handleOtherMessage rather than
			// being set here directly.
			onNext(REFRESH_VIEW);
		}
		else
		{
			title_tv.setText(R.string.open_shop);
			// With a fresh ShopInfo, pcaid stays 0 until an address is picked.
			saveShopInfo=new ShopInfo();
		}
	}

	@Override
	protected void handleOtherMessage(Message msg)
	{
		switch(msg.what)
		{
			case REFRESH_VIEW:
			{
				refreshView();
				break;
			}
			// Message 4 shows the connection-timeout toast.
			case 4:
			{
				ToastUtil.showToast(EditStoreActivity.this, R.string.connect_time_out);
				break;
			}
			case MUICode.FLAG_UI_SUC_HASDATA:
			{
				// Branches on the server's ErrorCode: success, not logged in, any other error with
				// its message, or no reply object at all.
				if(commonEntity!=null && commonEntity.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA)
				{
					if(shopInfo==null)
						ToastUtil.showToast(EditStoreActivity.this, getString(R.string.new_store_success));
					else
						ToastUtil.showToast(EditStoreActivity.this, getString(R.string.edit_store_success));
					// After returning the result, records IsOpenShop as true in the stored user
					// data.
					setResultToActivity(EDIT_SHOP);
					UserData uData=StoreViewDatas.getUserData(this);
					uData.IsOpenShop=true;
					StoreViewDatas.saveUserData(this,uData);
				}
				else if(commonEntity!=null && commonEntity.ErrorCode==MUICode.DATA_NO_LOGIN)
				{
					ToastUtil.showToast(EditStoreActivity.this, commonEntity.ErrorMessage);
					// Sends the user to the login flow with request code 107.
					redirectUserStateForResult(107);
				}
				else if(commonEntity!=null)
					ToastUtil.showToast(EditStoreActivity.this, commonEntity.ErrorMessage);
				else
				{
					if(detectionUserState())
						ToastUtil.showToast(EditStoreActivity.this,R.string.request_error);
				}
				break;
			}
		}
		// Runs after every message, including REFRESH_VIEW and the timeout case, so the progress
		// dialog from edit() is closed whatever the outcome.
		optDailogDismiss();
	}

	private void refreshView()
	{
		et_name.setText(shopInfo.ShopName==null?"":shopInfo.ShopName);
		et_address.setText(shopInfo.Address==null?"":shopInfo.Address);
		et_contact_name.setText(shopInfo.LinkMan==null?"":shopInfo.LinkMan);
		et_mobile.setText(shopInfo.LinkTell==null?"":shopInfo.LinkTell);
		tv_intro.setText(shopInfo.Introduce==null?"":shopInfo.Introduce);
		sBuilder=new StringBuilder();
		if(province!=null)
		{
			// The names are joined with no separator: province first, then town, then region.
			sBuilder.append(province.PCAName)
			.append(town.PCAName)
			.append(region.PCAName);
		}
		tv_address.setText(sBuilder.toString());
	}
	
	public void storeIntroClick(View v)
	{
		Bundle pBundle=new Bundle();
		// Passes the current working intro so the editor opens with it.
		pBundle.putString("intro",saveShopInfo.Introduce);
		openForResultActivity(StoreIntroActivity.class, pBundle,STORE_INTRO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode==STORE_INTRO && resultCode==STORE_INTRO)
		{
			tv_intro.setText(data.getStringExtra("intro"));
			saveShopInfo.Introduce=data.getStringExtra("intro");
		}
		else if(requestCode==OBTAIN_ADDRESS && resultCode==OBTAIN_ADDRESS)
		{
			// A result without "pcaid" gives 0, which save() treats as no address chosen.
			pcaid=data.getIntExtra("pcaid", 0);
			tv_address.setText(data.getStringExtra("address"));
			saveShopInfo.AddressID=pcaid;
			// save() later replaces this Address value with the text of et_address when it copies
			// the fields.
			saveShopInfo.Address=data.getStringExtra("address");
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void selectAddressPCA(View v)
	{
		Bundle pBundle=new Bundle();
		if(shopInfo!=null)
			pBundle.putInt("addressID", pcaid);
		openForResultActivity(AddressPCAActivity.class,pBundle,OBTAIN_ADDRESS);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		layout5.clearFocus();
	}
	
	public void save(View v)
	{
		// This first pass only checks that the required values are present: name, mobile, contact
		// name and a chosen address id.
		if(TextUtils.isEmpty(et_name.getText().toString())
			|| TextUtils.isEmpty(et_mobile.getText().toString())
			|| pcaid ==0 
			|| TextUtils.isEmpty(et_contact_name.getText().toString())
			|| TextUtils.isEmpty(et_mobile.getText().toString())
				)
		{
			ToastUtil.showToast(EditStoreActivity.this, getString(R.string.pls_input_full_store_msg));
		}
		else if(TextUtils.isEmpty(tv_intro.getText().toString()))
			ToastUtil.showToast(EditStoreActivity.this, getString(R.string.pls_input_intro));
		else
		{
			// Passing false forces each check to run as if its field had just lost focus, so the
			// error layouts match the current text.
			vaildShopName(false);
			vaildAddress(false);
			vaildContactName(false);
			vaildMobile(false);
			if(layout_valid_name.getVisibility()==View.GONE
					&& layout_valid_store_address.getVisibility() == View.GONE
					&& layout_valid_address.getVisibility()==View.GONE				
					&& layout_valid_contact_name.getVisibility() == View.GONE
					&& layout_valid_mobile.getVisibility()==View.GONE)
			{
				saveShopInfo.ShopName=et_name.getText().toString();
				saveShopInfo.LinkMan=et_contact_name.getText().toString();
				saveShopInfo.LinkTell=et_mobile.getText().toString();
				saveShopInfo.Address=et_address.getText().toString();
				// Example: if the user opened an existing shop and changed nothing, both toString
				// values match and the screen closes without sending a request.
				if(shopInfo!=null && shopInfo.toString().equals(saveShopInfo.toString()))
				{
					//如果相同的话,直接关闭当前店铺编辑界面
					setResultToActivity(OBTAIN_ADDRESS, null);
				}
				else
				{
					edit();
				}
			}
		}
	}
	
	private void edit()
	{
		// The dialog shown here is closed by optDailogDismiss at the end of handleOtherMessage.
		optDailogShow(getString(R.string.opt_loading),false);
		// The request copies saveShopInfo field by field, including PerID and PerID_G, which come
		// only from the ShopInfo passed in.
		shopManageInfoCS=new ShopManageInfoCS();
		shopManageInfoCS.PerID=saveShopInfo.PerID;
		shopManageInfoCS.PerID_G=saveShopInfo.PerID_G;
		shopManageInfoCS.ShopName=saveShopInfo.ShopName;
		shopManageInfoCS.Address=saveShopInfo.Address;
		shopManageInfoCS.AddressID=saveShopInfo.AddressID;;
		shopManageInfoCS.LinkMan=saveShopInfo.LinkMan;
		shopManageInfoCS.LinkTell=saveShopInfo.LinkTell;
		shopManageInfoCS.Introduce=saveShopInfo.Introduce;
		new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
					// Runs off the main thread; the reply is kept in commonEntity and read when
					// the FLAG_UI_SUC_HASDATA message is handled.
					commonEntity=dataReq.editeShopInfo(shopManageInfoCS);
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any exception, including a failed request, goes to onError instead of the
					// success message.
					onError();
				}
			}
		}).start();
	}
	
	/**
	 * Bound by name from the itemFocusClick of et_name; it forwards the focus flag to the private
	 * check.
	 */
	public void vaildShopName(View v,boolean hasFocus)
	{
		vaildShopName(hasFocus);
	}
	private void vaildShopName(boolean hasFocus)
	{
    	// Checks run only when the field loses focus; gaining focus leaves the current message as
    	// it is.
    	if(!hasFocus)
    	{
    		iv_name_right.setVisibility(View.GONE);
			// The checks run in order: empty; then a length outside 4 to 20 or a failed
			// Utils.isEnVerification; then Utils.isDigit; then Utils.isLetter. The first that
			// matches sets the message, so "abc" (length 3) gets store_name_length before the
			// later checks run.
			if(TextUtils.isEmpty(et_name.getText().toString()))
			{
				layout_valid_name.setVisibility(View.VISIBLE);
				valid_shopname.setText(getString(R.string.pls_input_store_name));
			}
			else if(et_name.getText().toString().length()<4
					|| et_name.getText().toString().length()>20
					|| !Utils.isEnVerification(et_name.getText().toString())
					)
			{
				valid_shopname.setText(getString(R.string.store_name_length));
				layout_valid_name.setVisibility(View.VISIBLE);
			}
			else if(Utils.isDigit(et_name.getText().toString()))
			{
				valid_shopname.setText(getString(R.string.store_is_digit));
				layout_valid_name.setVisibility(View.VISIBLE);
			}
			else if(Utils.isLetter(et_name.getText().toString()))
			{
				valid_shopname.setText(getString(R.string.store_is_letter));
				layout_valid_name.setVisibility(View.VISIBLE);
			}
			else
			{
				layout_valid_name.setVisibility(View.GONE);
				iv_name_right.setVisibility(View.VISIBLE);
			}
    	}
	}
	
	public void vaildAddress(View v,boolean hasFocus)
	{
		vaildAddress(hasFocus);
	}
	private void vaildAddress(boolean hasFocus)
	{
    	if(!hasFocus)
    	{
    		//清空前面的验证消息
    		layout_valid_store_address.setVisibility(View.GONE);
			// No text is set for the store-address error; showing its layout is the whole message.
			if(TextUtils.isEmpty(et_address.getText().toString()))
			{
				iv_address_right.setVisibility(View.GONE);
				layout_valid_store_address.setVisibility(View.VISIBLE);
			}
			else
			{
				iv_address_right.setVisibility(View.VISIBLE);
			}
    	}
	}
	
	public void vaildContactName(View v,boolean hasFocus)
	{
		vaildContactName(hasFocus);
	}
	private void vaildContactName(boolean hasFocus)
	{
    	if(!hasFocus)
    	{
    		iv_contact_name_right.setVisibility(View.GONE);
			if(TextUtils.isEmpty(et_contact_name.getText().toString()))
			{
				layout_valid_contact_name.setVisibility(View.VISIBLE);
				valid_contact_name.setText(getString(R.string.pls_input_contact_name));
			}
			else 
			{
				layout_valid_contact_name.setVisibility(View.GONE);
				iv_contact_name_right.setVisibility(View.VISIBLE);
			}
    	}
	}
	
	public void vaildMobile(View v,boolean hasFocus)
	{
		vaildMobile(hasFocus);
	}
	private void vaildMobile(boolean hasFocus)
	{
    	if(!hasFocus)
    	{
			iv_phone_right.setVisibility(View.GONE);
			if(TextUtils.isEmpty(et_mobile.getText().toString()))
			{
				layout_valid_mobile.setVisibility(View.VISIBLE);
				valid_mobile.setText(getString(R.string.pls_input_mobile));
			}
			else if(!Utils.isMobile(et_mobile.getText().toString()))
			{
				// Example: a 10-character entry that fails Utils.isMobile gets the eleven-digit
				// message, while a 12-character one gets the other message.
				if(et_mobile.getText().toString().length()<11)
				{
					valid_mobile.setText(getString(R.string.pls_input_eleven_digit_code));
				}
				else
				{
					valid_mobile.setText(getString(R.string.pls_input_assign_valid_pwd));
				}
				layout_valid_mobile.setVisibility(View.VISIBLE);
			}
			else
			{
				layout_valid_mobile.setVisibility(View.GONE);
				iv_phone_right.setVisibility(View.VISIBLE);
			}
    	}
	}
	
	@Override
	protected void onDestroy()
	{
		// References are cleared before recycleGC and super.onDestroy run.
		shopInfo=null;
		saveShopInfo=null;
		province=null;
		town=null;
		region=null;
		sBuilder=null;
		shopManageInfoCS=null;
		commonEntity=null;
		recycleGC();
		super.onDestroy();
	}
}
