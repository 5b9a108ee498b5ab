/*
 * Shows the user terms screen: it inflates server_term_activity, and the title comes from the
 * @ViewInject textId on title_tv. handleOtherMessage is empty, so posted messages trigger nothing.
 */
package com.ralvavo.mmt.personal;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.R;

import net.tsz.afinal.annotation.view.ViewInject;

/**用户协议
 */
public class ServerTermsActivity extends BaseActivity {

	@ViewInject(id=R.id.title_tv, textId=R.string.server_terms)
	private TextView title_tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_term_activity);
	}
	
	@Override
	protected void handleOtherMessage(Message msg) {
		
	}
	
}
