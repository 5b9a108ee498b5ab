/*
 * Lets a seller record a shipment for one order, identified by the "orderGuid" extra read in init.
 * Pressing the confirm button runs shipments, which checks the required fields and then calls
 * sellerDeliverGoods. That method opens the operation dialog and sends the carrier name, contact
 * number, waybill code and remark from a background thread. The worker stores the reply in
 * commonEntity and posts FLAG_UI_SUC_HASDATA, and handleOtherMessage then reads commonEntity,
 * shows the outcome and closes the dialog. A not-logged-in reply hands off to
 * redirectUserStateForResult with request code 107, and a matching 107 result calls
 * forwardOrderActivity.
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
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.CommonEntity;

import net.tsz.afinal.annotation.view.ViewInject;

public class SellerShipmentsActivity extends BaseActivity implements
		InitMethod {
	/**
	 * Result code passed to setResultToActivity once the reply reports success.
	 */
	private static final int SELLER_WAIT_SELL_SHIPMENTS = 505;

	/**
	 * ViewInject binds each field to its layout id, and textId sets the title from a string
	 * resource.
	 */
	@ViewInject(id = R.id.title_tv, textId = R.string.seller_shipments)
	private TextView title_tv;

	@ViewInject(id = R.id.et_carrier_company_name)
	private EditText et_carrier_company_name;

	/**
	 * Each clear control starts hidden, and the watchers in findViewById show it only while its
	 * field holds text.
	 */
	@ViewInject(id = R.id.iv_carrier_company_name_clear, visibility = View.GONE)
	private LinearLayout iv_carrier_company_name_clear;

	@ViewInject(id = R.id.mmt_call)
	private EditText mmt_call;

	@ViewInject(id = R.id.iv_call_clear, visibility = View.GONE)
	private LinearLayout iv_call_clear;

	@ViewInject(id = R.id.et_waybill_code)
	private EditText et_waybill_code;

	@ViewInject(id = R.id.iv_waybill_code_clear, visibility = View.GONE)
	private LinearLayout iv_waybill_code_clear;

	@ViewInject(id = R.id.et_remark)
	private EditText et_remark;

	@ViewInject(id = R.id.iv_remark_clear, visibility = View.GONE)
	private LinearLayout iv_remark_clear;

	/**
	 * The click attribute binds this button to the shipments method by name.
	 */
	@ViewInject(id = R.id.bt_confirm_shipments, click = "shipments")
	private Button bt_confirm_shipments;

	/**
	 * Reply from the shipment request. The worker thread in sellerDeliverGoods writes it and
	 * handleOtherMessage reads it, so it stays null until a request returns.
	 */
	private CommonEntity commonEntity;

	private String orderGuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seller_shipments_activity);
		init();
	}

	/**
	 * Attaches one watcher per input field. Each watcher shows that field's clear control when the
	 * text becomes non-empty and hides it again when the field is emptied. For example, deleting
	 * the last character of the waybill code hides iv_waybill_code_clear.
	 */
	private void findViewById() {
		et_carrier_company_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s.toString())) {
					iv_carrier_company_name_clear.setVisibility(View.VISIBLE);
				} else {
					iv_carrier_company_name_clear.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mmt_call.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s.toString())) {
					iv_call_clear.setVisibility(View.VISIBLE);
				} else {
					iv_call_clear.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		et_waybill_code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s.toString())) {
					iv_waybill_code_clear.setVisibility(View.VISIBLE);
				} else {
					iv_waybill_code_clear.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		et_remark.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s.toString())) {
					iv_remark_clear.setVisibility(View.VISIBLE);
				} else {
					iv_remark_clear.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void init() {
		// Null if the launching intent has no "orderGuid" extra, and the value is passed as-is to
		// the shipment request.
		orderGuid = getIntent().getStringExtra("orderGuid");
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		// Message 4 is handled as a request timeout. Any other code apart from FLAG_UI_SUC_HASDATA
		// only reaches the dialog dismissal below.
		switch (msg.what) {
		case 4:
			/** 请求超时 */
			ToastUtil.showToast(this, R.string.connect_time_out);
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			// The message code only says the request returned, and commonEntity.ErrorCode decides
			// the outcome. With a null reply, the request_error toast appears only when
			// detectionUserState returns true.
			if (commonEntity != null
					&& commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				ToastUtil.showToast(this, "发货成功");
				setResultToActivity(SELLER_WAIT_SELL_SHIPMENTS);
			} else if (commonEntity != null
					&& commonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
				ToastUtil.showToast(this,
						commonEntity.ErrorMessage);
				redirectUserStateForResult(107);
			} else if (commonEntity != null) {
				ToastUtil.showToast(this,
						commonEntity.ErrorMessage);
			} else if (detectionUserState()) {
				ToastUtil.showToast(this, R.string.request_error);
			}
			break;
		}
		// Runs for every message, including unmatched codes, so the dialog opened by
		// sellerDeliverGoods closes whatever the outcome.
		optDailogDismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must be 107, the request code sent from the not-logged-in branch of
		// handleOtherMessage.
		if (requestCode == 107
				&& resultCode == 107) {
			forwardOrderActivity();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in order and stop at the first empty field, so each press shows at most one
	 * prompt. The remark is never checked, so it may be empty.
	 */
	public void shipments(View v) {
		if (TextUtils.isEmpty(et_carrier_company_name.getText().toString())) {
			ToastUtil.showToast(this,
					getString(R.string.pls_input_carrier_company_name));
		} else if (TextUtils.isEmpty(mmt_call.getText().toString())) {
			ToastUtil.showToast(this,
					getString(R.string.pls_input_contact_phone));
		} else if (TextUtils.isEmpty(mmt_call.getText().toString())) {
			ToastUtil.showToast(this,
					getString(R.string.pls_input_contact_mobile));
		} else if (TextUtils.isEmpty(et_waybill_code.getText().toString())) {
			ToastUtil.showToast(this,
					getString(R.string.pls_input_waybill_code));
		} else {
			sellerDeliverGoods();
		}
	}

	private void sellerDeliverGoods() {
		// Opened here before the thread starts and closed in handleOtherMessage after the reply is
		// handled.
		optDailogShow(getString(R.string.opt_loading), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The field texts are read inside the worker when the request is built, not
					// when the button was pressed.
					commonEntity = dataReq
							.sellerDeliverGoods(orderGuid,
									et_carrier_company_name.getText()
											.toString(), mmt_call.getText()
											.toString(), et_waybill_code
											.getText().toString(),et_remark
											.getText().toString());
					// Posted even when the reply is null, and handleOtherMessage works out the
					// outcome from commonEntity.
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					// On any exception onError runs and commonEntity keeps whatever value it had
					// before.
					onError();
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These four keys must match the ones read back in onRestoreInstanceState.
		if (outState != null) {
			outState.putString("company_name", et_carrier_company_name.getText()
					.toString());
			outState.putString("call", mmt_call.getText().toString());
			outState.putString("code", et_waybill_code.getText().toString());
			outState.putString("remark", et_remark.getText().toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			et_carrier_company_name
					.setText(savedInstanceState.getString("company_name"));
			mmt_call.setText(savedInstanceState.getString("call"));
			et_waybill_code
					.setText(savedInstanceState.getString("code"));
			et_remark
			.setText(savedInstanceState.getString("remark"));
		}
	}
}
