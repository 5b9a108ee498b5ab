/*
 * Shows the address management screen, whose only action opens EditAddressActivity for a result
 * under request code 104. When that request returns any result code other than 102, the screen
 * opens MyAddressListActivity with "flag" set to 3 and finishes itself. A 102 result leaves it
 * open.
 */
package com.ralvavo.mmt.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;

import net.tsz.afinal.annotation.view.ViewInject;

public class AddressManageActivity extends BaseActivity implements
		InitMethod {
	private static final int ADDRESS_MN = 104;
	
	private static final int NO_ADDRESS_RESULT = 102;
	
	public static final int ADDRESS_MANAGE = 3;
	
	@ViewInject(id = R.id.title_tv, textId = R.string.address_manage)
	private TextView title_tv;
	
	@ViewInject(id = R.id.add_new_address, click = "addAddress")
	private Button add_new_address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_manage_activity);
		init();
	}

	@Override
	public void init() {
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		
	}

	public void addAddress(View v) {
		openForResultActivity(EditAddressActivity.class, ADDRESS_MN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The test is only "not 102", so a cancelled return with result code 0 also goes on to the
		// list.
		if(requestCode == ADDRESS_MN && resultCode != NO_ADDRESS_RESULT){
			Bundle pBundle = new Bundle();
			pBundle.putInt("flag", ADDRESS_MANAGE);
			openActivity(MyAddressListActivity.class, pBundle);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
