/*
 * Edits a product description that is capped at len characters and prefilled from the "intro"
 * extra, then returns it under STORE_INTRO when saved. onTextChanged stores the current text in
 * text, and afterTextChanged uses it to update the remaining-count label, trim any overflow and
 * enable the save button. The watcher is registered before init sets the prefilled text, so the
 * count and button state also follow that initial text.
 */
package com.ralvavo.mmt.commodity;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

public class PublishIntroActivity extends BaseActivity implements InitMethod,TextWatcher {

	@ViewInject(id=R.id.title_tv,textId=R.string.product_intro_msg)
	private TextView title_tv;
	
	@ViewInject(id=R.id.product_intro)
	private EditText product_intro;
	
	@ViewInject(id=R.id.tv_limit)
	private TextView tv_limit;
	
	@ViewInject(click="save",enabled=false,id=R.id.save_btn)
	private Button save_btn;
	
	private CharSequence text;
	private int editStart;
	private int editEnd;
	
	/**
	 * Maximum description length in characters.
	 */
	private int len=500;
	final static private int STORE_INTRO=0X77;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.publish_intro_activity);
		
		product_intro.addTextChangedListener(this);
		
		init();
	}
	
	@Override
	public void init() {
		if(getIntent()!=null)
		{
			if(Utils.isCheck(getIntent().getStringExtra("intro")))
			{
				product_intro.setText(getIntent().getStringExtra("intro"));
				// Puts the cursor after the prefilled text.
				if(product_intro.getText().length()>0)
				{
					Editable et = product_intro.getText();
					Selection.setSelection(et, product_intro.getText().length());
				}
			}
		}
	}
	
	@Override
	protected void handleOtherMessage(Message msg) {
		
	}
	
	public void save(View v)
	{
		String intro=product_intro.getText().toString();
		
		// Descriptions under 10 characters are refused; for example, a 9-character text only shows
		// the toast.
		if(!TextUtils.isEmpty(intro) && intro.length()>=10)
		{
			Bundle pBundle=new Bundle();
			pBundle.putString("intro", intro);
			setResultToActivity(STORE_INTRO, pBundle);
		}
		else
		{
			ToastUtil.showToast(this, "商品描述长度未达到要求");
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Example: 480 characters shows 20 remaining. With 501 characters it shows -1 at first,
		// then the trim below calls setText, which runs this watcher again and shows 0.
		tv_limit.setText(getString(R.string.less_again_word)+(len-text.length())+ getString(R.string.word));    
        if(text.length()>len){    
            editStart=product_intro.getSelectionStart();    
            editEnd=product_intro.getSelectionEnd();
            // With the cursor past the start, this removes the character before the cursor along
            // with any selected text.
            if(editStart>0){
                s.delete(editStart-1, editEnd);    
                product_intro.setText(s);  
                product_intro.setSelection(editStart-1);
            }else{
                // With the cursor at the start, the characters beyond the limit are cut from the end.
                s.delete(len, s.length());
                product_intro.setText(s);
                product_intro.setSelection(0);
            }
        }
        
        // The save button is enabled only while the field holds text.
        if (text.length()>0) {
        	save_btn.setEnabled(true);
		}
        else
        {
        	save_btn.setEnabled(false);
        }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		text=s;
	}
	
}
