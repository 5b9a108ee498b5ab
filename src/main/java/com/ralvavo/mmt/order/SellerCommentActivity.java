/*
 * Lets a seller rate an order as good, middle or bad and submit a comment for it. The order guid
 * comes from the intent in init. The radio group sets evaluationKind and counts selections in
 * comment, and comment(View) requires both a kind and text before sellerEvaluation sends them on a
 * worker thread. The reply lands in commonEntity and is handled as a message that reports success
 * to the caller with a hasComment flag, opens login, or shows the error.
 */
package com.ralvavo.mmt.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.CommonEntity;

import net.tsz.afinal.annotation.view.ViewInject;

public class SellerCommentActivity extends BaseActivity implements InitMethod {
	
	@ViewInject(id = R.id.title_tv, textId = R.string.comment_title)
	private TextView title_tv;
	
	@ViewInject(id = R.id.iv_clear, visibility = View.GONE, click = "clearInput")
	private LinearLayout iv_clear;
	
	@ViewInject(id = R.id.et_message)
	private EditText et_message;
	
	@ViewInject(id = R.id.bt_comment, click = "comment")
	private Button bt_comment;
	
	@ViewInject(id = R.id.radio_group)
    private RadioGroup radio_group;

    @ViewInject(id = R.id.radio_good_comment)
    private RadioButton radio_good_comment;

    @ViewInject(id = R.id.radio_mid_comment)
    private RadioButton radio_mid_comment;

    @ViewInject(id = R.id.radio_bad_comment)
    private RadioButton radio_bad_comment;
    
    /**
     * Result code returned with the hasComment bundle after a successful evaluation.
     */
    private static final int SELLER_COMMENT_RES = 506;
	
    private String orderGuid;
    private int evaluationKind;
    private CommonEntity commonEntity;
    /**
     * Starts at -1 and grows on every checked change, so any other value means a kind was chosen;
     * evaluationKind holds the last one chosen.
     */
    private int comment = -1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.seller_comment_activity);
		findByViewId();
		init();
	}
	
	/**
	 * Only the typed text is saved, under "msg", and put back in onRestoreInstanceState; orderGuid
	 * is read again from the intent in init.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString("msg", et_message.getText().toString());
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            et_message.setText(savedInstanceState.getString("msg"));
        }
    }
	
	private void findByViewId() {
	    radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(RadioGroup group, int checkedId) {
	            comment++;
	            if (checkedId == R.id.radio_good_comment) {
	                evaluationKind = EnumInterface.EvaluationKind.GOOD_COMMENT.getData();
	            } else if (checkedId == R.id.radio_mid_comment) {
	                evaluationKind = EnumInterface.EvaluationKind.MID_COMMENT.getData();
	            } else if (checkedId == R.id.radio_bad_comment) {
	                evaluationKind = EnumInterface.EvaluationKind.BAD_COMMENT.getData();
	            }
	        }
	    });
	    
	    et_message.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button shows only while there is text, so clearInput, which empties
				// the field, also hides it through this watcher.
				if (!TextUtils.isEmpty(s.toString())) {
					iv_clear.setVisibility(View.VISIBLE);
				}else{
					iv_clear.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	@Override
	public void init() {
		orderGuid = this.getIntent().getStringExtra("orderGuid");
	}
	
	/**
	 * RESULT_OK is set before the base back handling, so leaving without submitting returns
	 * RESULT_OK with no data.
	 */
	@Override
	public void back(View v) {
		this.setResult(RESULT_OK);
		super.back(v);
	}
	
	@Override
	protected void handleOtherMessage(Message msg) {
	    switch (msg.what) {
            // Code 4 is treated as a failed request and only shows a timeout toast.
            case 4:
                ToastUtil.showToast(this, R.string.connect_time_out);
                break;
            case MUICode.FLAG_UI_SUC_HASDATA:
                // On success the caller gets SELLER_COMMENT_RES with hasComment true; a no-login
                // reply opens login with request 107, handled in onActivityResult.
                if (commonEntity != null && commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                    //评论成功
                    ToastUtil.showToast(this, "评价成功");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("hasComment", true);
                    setResultToActivity(SELLER_COMMENT_RES, bundle);
                }else if(commonEntity != null && commonEntity.ErrorCode == MUICode.DATA_NO_LOGIN){
                    ToastUtil.showToast(this, commonEntity.ErrorMessage);
                    redirectUserStateForResult(107);
                }else if(commonEntity != null) {
                    ToastUtil.showToast(this, commonEntity.ErrorMessage);
                }else{
                    if(detectionUserState()){
                        ToastUtil.showToast(this, R.string.request_error);
                    }
                }
                break;
        }
        // The progress dialog from sellerEvaluation is closed after every handled message,
        // whatever its code.
        optDailogDismiss();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After login returns 107 only forwardOrderActivity is called; the comment is not sent
        // again.
        if (requestCode == 107  && resultCode == 107) {
            this.forwardOrderActivity();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	public void clearInput(View v){
		et_message.setText("");
	}
	
	public void comment(View v) {
	    // The kind is checked before the text, so with both missing only the kind prompt shows.
	    if(comment == -1){
	        ToastUtil.showToast(this, R.string.pls_evaluation_kind);
	    }else if(TextUtils.isEmpty(et_message.getText().toString())){
            ToastUtil.showToast(this, R.string.pls_comment_content);
        }else{
            sellerEvaluation();
        }
	}
	
	/**
	 * 卖家提交评价 
	 */
	private void sellerEvaluation() {
		optDailogShow(getString(R.string.opt_loading), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The text and kind are read when the thread runs; the reply goes to
					// commonEntity followed by a FLAG_UI_SUC_HASDATA message, or onError on an
					// exception.
					commonEntity = dataReq.sellerEvaluation(orderGuid, et_message.getText().toString(), evaluationKind);
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					onError();
					e.printStackTrace();
				}
			}
		}).start();
	}
}
