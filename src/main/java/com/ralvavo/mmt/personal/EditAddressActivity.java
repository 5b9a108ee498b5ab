/*
 * Screen for adding a new receiving address or editing or deleting an existing one. It starts in
 * add mode; in edit mode, set when the intent's "edit" extra is 2, it fills the form from the
 * serialized "address" extra and shows the delete button. Saving first checks every field, then
 * sends an add or update request on a worker thread and stores the reply in entity. The worker
 * hands the reply on with onNext, and handleOtherMessage answers it. The area is not typed: it
 * comes back from AddressPCAActivity as the area ID pcaid plus display text.
 */
package com.ralvavo.mmt.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.pojo.Address;
import com.ralvavo.mmt.pojo.UpdateAddrCS;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**
 * 修改地址
 */
public class EditAddressActivity extends BaseActivity implements InitMethod {

	/**
	 * The title starts as "new address"; init replaces it in edit mode.
	 */
	@ViewInject(id = R.id.title_tv, textId = R.string.new_address)
	private TextView title_tv;

	/**
	 * itemFocusClick names the focus handler, which matches the public (View, boolean) vaild*
	 * wrappers below.
	 */
	@ViewInject(id = R.id.et_name, itemFocusClick = "vaildAccount")
	private EditText et_name;
	@ViewInject(id = R.id.et_mobile, itemFocusClick = "vaildMobile")
	private EditText et_mobile;
	@ViewInject(id = R.id.et_post_code, itemFocusClick = "vaildPostCode")
	private EditText et_post_code;

	@ViewInject(id = R.id.tv_area)
	private TextView tv_area;
	@ViewInject(id = R.id.et_detail_address, itemFocusClick = "vaildAddress")
	private EditText et_detail_address;

	/**
	 * The error labels start hidden; saveAddress treats any visible label as a failed check.
	 */
	@ViewInject(id = R.id.valid_username, visibility = View.GONE)
	private TextView valid_username;
	@ViewInject(id = R.id.valid_mobile, visibility = View.GONE)
	private TextView valid_mobile;
	@ViewInject(id = R.id.valid_postcode, visibility = View.GONE)
	private TextView valid_postcode;
	@ViewInject(id = R.id.valid_area, visibility = View.GONE)
	private TextView valid_area;
	@ViewInject(id = R.id.valid_address, visibility = View.GONE)
	private TextView valid_address;

	/**
	 * Check-mark icons, shown only when the matching field passes its check.
	 */
	@ViewInject(id = R.id.iv_name_right, visibility = View.GONE)
	private ImageView iv_name_right;
	@ViewInject(id = R.id.iv_phone_right, visibility = View.GONE)
	private ImageView iv_phone_right;
	@ViewInject(id = R.id.iv_postcode_right, visibility = View.GONE)
	private ImageView iv_postcode_right;
	@ViewInject(id = R.id.iv_address_right, visibility = View.GONE)
	private ImageView iv_address_right;

	/**
	 * Tapping the whole row flips the checkbox through defaultAddress.
	 */
	@ViewInject(click = "defaultAddress", id = R.id.layout2)
	private LinearLayout layout2;
	@ViewInject(id = R.id.chk_default_address)
	private CheckBox chk_default_address;

	@ViewInject(id = R.id.layout3, click = "selectAddressPCA")
	private RelativeLayout layout3;

	@ViewInject(id = R.id.save_btn, click = "saveAddress")
	private Button save_btn;

	@ViewInject(id = R.id.del_btn, visibility = View.GONE, click = "delAddress")
	private Button del_btn;

	/**
	 * Reply to the last add, update or delete request. A worker thread writes it and
	 * handleOtherMessage reads it.
	 */
	private UpdateAddrCS entity;
	private PromptDialog popDialog;

	/**
	 * 默认新增地址
	 */
	private int addOrEdit = 1;

	/**
	 * 1. 新增地址 2. 修改地址 1 add 2 edit 3. 获取地址
	 */
	private static final int ADD_ADDRESS = 1;
	/**
	 * Value of the "edit" extra that selects edit mode; any other value, or no extra, keeps add
	 * mode.
	 */
	private static final int EDIT_ADDRESS = 2;
	/**
	 * Request code for the area picker, and also the result code that onActivityResult accepts
	 * from it.
	 */
	private static final int OBTAIN_ADDRESS = 3;

	/**
	 * 1. 刷新视图
	 */
	private static final int REFRESH_VIEW = 1;
	/**
	 * In edit mode, the record passed in. In add mode it stays null until save() replaces it with
	 * the form contents.
	 */
	private Address address;
	/**
	 * Form contents built by edit() and sent as the update.
	 */
	private Address editAddress;

	/**
	 * Result codes for the caller: 101 means an address was saved or deleted, and 102 means
	 * nothing changed.
	 */
	private static final int ADD_ADDRESS_RESULT = 101;
	private static final int NO_ADDRESS_RESULT = 102;
	/**
	 * ID of the chosen area. 0 means none was chosen, which blocks saving.
	 */
	private int pcaid;

	/*
	 * (non-Javadoc)
	 * @see com.ralvavo.mmt.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_address_activity);
		init();
	}

	@Override
	public void init() {
		if (getIntent() != null) {
			// A missing extra gives 0, so the screen stays in add mode.
			if (getIntent().getIntExtra("edit", 0) == EDIT_ADDRESS) {
				title_tv.setText(getString(R.string.edit_address));
				addOrEdit = EDIT_ADDRESS;
				del_btn.setVisibility(View.VISIBLE);
				address = (Address) getIntent().getSerializableExtra("address");
				if (address != null) {
					// Starting pcaid from the stored area lets an untouched area pass the pcaid !=
					// 0 check.
					pcaid = address.AddressID;
					// The form is filled through the REFRESH_VIEW message, not directly here.
					onNext(REFRESH_VIEW);
				}
			}
		}

	}

	/**
	 * @see com.ralvavo.mmt.BaseActivity#handleOtherMessage(android.os.Message)
	 */
	@Override
	protected void handleOtherMessage(Message msg) {
		// The progress dialog is dismissed for every message, including REFRESH_VIEW.
		optDailogDismiss();
		switch (msg.what) {
			case REFRESH_VIEW :
				et_name.setText("" + address.LinkMan);
				et_mobile.setText("" + address.Mobile);
				et_post_code.setText("" + address.Postcode);
				// 过滤地址
				if (Utils.isCheck(address.Address)) {
					// getAddress stores area and detail joined by "-". Only the value derived here
					// goes in the detail field; the area text is shown from the "ads" extra below.
					et_detail_address.setText("" + Utils.obtainWhippleTreeEnd(address.Address));
				}

				// Bit test: the box is checked only if every bit of RECEIVER_DEFAULT is set in
				// AddFlag. For example, if that flag were 2, an AddFlag of 3 passes (3 & 2 = 2)
				// and an AddFlag of 1 fails.
				if ((EnumInterface.AddFlag.RECEIVER_DEFAULT.getData() & address.AddFlag) == EnumInterface.AddFlag.RECEIVER_DEFAULT
						.getData()) {
					chk_default_address.setChecked(true);
				}

				// The area text comes from the intent's "ads" extra, not from the Address object.
				tv_area.setText("" + getIntent().getStringExtra("ads"));

				break;
			// Message 4 shows the connection-timeout toast.
			case 4 :
				ToastUtil.showToast(this, R.string.connect_time_out);
				break;
			case MUICode.FLAG_UI_SUC_HASDATA :
				// Only a reply whose ErrorCode equals FLAG_UI_SUC_HASDATA counts as success. Add,
				// update and delete replies all arrive here.
				if (this.entity != null && this.entity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					Bundle bundle = new Bundle();
					// a save answers its AddID (a delete none): the address as saved
					if (entity.Data != null) {
						// In edit mode the record sent was editAddress; in add mode, save() had
						// replaced address.
						Address saved = addOrEdit == EDIT_ADDRESS ? editAddress : address;
						saved.AddID = entity.Data.AddID;
						bundle.putSerializable("selectAddr", saved);
					}
					// Returns 101 even when Data is null, in which case the bundle carries no
					// "selectAddr".
					setResultToActivity(ADD_ADDRESS_RESULT, bundle);
				} else if (this.entity != null && this.entity.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(this, this.entity.ErrorMessage);
					// A not-logged-in reply sends the user to the login flow with request code
					// 107.
					redirectUserStateForResult(107);
				} else if (this.entity != null) {
					ToastUtil.showToast(this, this.entity.ErrorMessage);
				} else if (detectionUserState()) {
					// No reply object at all: a generic error toast is shown, but only if
					// detectionUserState() returns true.
					ToastUtil.showToast(this, R.string.request_error);
				}
				break;
		}

	}

	/**
	 * Save flow: an emptiness check, then the field checks, then an add or an update, depending on
	 * addOrEdit.
	 */
	public void saveAddress(View v) {
		// Any empty field, or no chosen area, stops here with one general toast and no per-field
		// labels.
		if (TextUtils.isEmpty(et_name.getText().toString())
				|| TextUtils.isEmpty(et_mobile.getText().toString())
				|| TextUtils.isEmpty(et_post_code.getText().toString())
				|| pcaid == 0
				|| TextUtils.isEmpty(et_detail_address.getText().toString())) {
			ToastUtil.showToast(this, getString(R.string.pls_input_full_address_msg));
			return;
		}
		// Passing hasFocus=false forces each check to run now, setting its label and icon.
		vaildAccount(false);
		vaildMobile(false);
		vaildPostCode(false);
		vaildArea();
		vaildAddress(false);

		// Any visible error label aborts the save before a request is made.
		if (valid_username.getVisibility() != View.GONE
				|| valid_mobile.getVisibility() != View.GONE
				|| valid_postcode.getVisibility() != View.GONE
				|| valid_area.getVisibility() != View.GONE
				|| valid_address.getVisibility() != View.GONE) {
			return;
		}

		// Shown before the request; handleOtherMessage dismisses it when the reply arrives.
		optDailogShow(getString(R.string.opt_loading), false);

		if (addOrEdit == ADD_ADDRESS) {
			save();
		} else if (addOrEdit == EDIT_ADDRESS) {
			edit();
		}

	}

	/**
	 * Builds editAddress from the form. If its string form equals the original's, only the default
	 * checkbox can differ. A change in default state is sent; otherwise the screen returns 102
	 * without a request.
	 */
	private void edit() {
		editAddress = new Address();
		editAddress = getAddress(editAddress);
		if (editAddress.toString().equals(address.toString())) {
			// 点击默认下面布局 故 检测是否默认
			if (this.chk_default_address.isChecked()
					&& (EnumInterface.AddFlag.RECEIVER_DEFAULT.getData() & this.address.AddFlag) != EnumInterface.AddFlag.RECEIVER_DEFAULT
							.getData()) {
				// Checked now, but the original lacked the default bit, so the update marks it as
				// the default.
				editAddress.AddFlag = EnumInterface.CargoType.RECEIVING_DEFAULT
						.getData();
			} else if (!this.chk_default_address.isChecked()
					&& (EnumInterface.AddFlag.RECEIVER_DEFAULT.getData() & this.address.AddFlag) == EnumInterface.AddFlag.RECEIVER_DEFAULT
							.getData()) {
				// 编辑了一个默认地址 取消默认
				editAddress.AddFlag = EnumInterface.AddFlag.NO_DEFAULT.getData();
			} else {
				// Nothing changed: the screen closes with 102 and no request is made.
				setResultToActivity(NO_ADDRESS_RESULT, null);
				return;
			}
		} else {
			// Other fields changed: the flag is taken straight from the checkbox.
			setDefault(editAddress);
		}

		editData();

	}

	/**
	 * Copies AddID, type, phone and tag from the original, since the form does not edit them. The
	 * AddID is what makes the update hit the same record. The request then runs on a new thread.
	 */
	private void editData() {
		editAddress.AddID = address.AddID;
		editAddress.AddTypeID = address.AddTypeID;
		editAddress.TEL = address.TEL;
		editAddress.AddTag = address.AddTag;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Runs off the UI thread; entity is assigned before onNext, so the handler
					// reads this reply.
					entity = dataReq.updateAddress(editAddress);
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					e.printStackTrace();
					// On any exception, onError is called instead of onNext.
					onError();
				}

			}
		}).start();
	}

	@SuppressWarnings("unused")
	private void setDefauleAddress() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					entity = dataReq.setDefauleAddress(0, address.AddID);
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					e.printStackTrace();
					onError();
				}

			}
		}).start();
	}

	/**
	 * Copies the trimmed form values and pcaid into addr and returns the same object. The stored
	 * address is area + "-" + detail; for example, area "A" and detail "B" give "A-B".
	 */
	private Address getAddress(Address addr) {
		addr.LinkMan = this.et_name.getText().toString().trim();
		addr.Mobile = this.et_mobile.getText().toString().trim();
		addr.Postcode = this.et_post_code.getText().toString().trim();
		addr.AddressID = this.pcaid;
		addr.Address = this.tv_area.getText().toString().trim()
				+ "-"
				+ this.et_detail_address.getText().toString().trim();
		return addr;
	}

	/**
	 * The flag comes from the CargoType values, chosen only by the checkbox state.
	 */
	private void setDefault(Address addr) {
		addr.AddFlag = this.chk_default_address.isChecked()
				? EnumInterface.CargoType.RECEIVING_DEFAULT.getData()
				: EnumInterface.CargoType.NO_DEFAULT.getData();
	}

	private void save() {
		// address is replaced so the MUICode.FLAG_UI_SUC_HASDATA branch can return this record with its new AddID.
		address = new Address();
		address = getAddress(address);
		// Sets the default flag from the checkbox before the record is sent.
		setDefault(address);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Sends the new record on the worker thread; the reply goes through the same
					// FLAG_UI_SUC_HASDATA branch as an update.
					entity = dataReq.addNewAddress(address);
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					e.printStackTrace();
					onError();
				}

			}
		}).start();
	}

	public void defaultAddress(View v) {
		chk_default_address.setChecked(!chk_default_address.isChecked());
	}

	/**
	 * In edit mode the current area ID is passed so the picker can start from it. In add mode
	 * before saving, address is null and no ID is sent.
	 */
	public void selectAddressPCA(View v) {
		Bundle pBundle = new Bundle();
		if (address != null)
			pBundle.putInt("addressID", address.AddressID);
		openForResultActivity(AddressPCAActivity.class, pBundle, OBTAIN_ADDRESS);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must be OBTAIN_ADDRESS. Any other result leaves pcaid and the area text
		// unchanged.
		if (requestCode == OBTAIN_ADDRESS
				&& resultCode == OBTAIN_ADDRESS) {
			// A missing "pcaid" extra gives 0, which saveAddress then rejects.
			pcaid = data.getIntExtra("pcaid", 0);
			tv_area.setText(data.getStringExtra("address"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 删除地址
	 * 
	 * @param v
	 */
	public void delAddress(View v) {
		// Asks for confirmation first. Only the positive button sends the delete, for
		// address.AddID; the neutral listener does nothing. A successful delete also returns 101,
		// through the shared reply branch.
		popDialog = new PromptDialog(this);
		popDialog.setMessage(getString(R.string.confirm_del_address));
		popDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener() {

			@Override
			public void onStateChange() {
				optDailogShow(getString(R.string.opt_loading), false);
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							entity = dataReq
									.deleteAddress(address.AddID);
							onNext(MUICode.FLAG_UI_SUC_HASDATA);
						} catch (Exception e) {
							e.printStackTrace();
							onError();
						}

					}
				}).start();
			}
		});

		popDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener() {

			@Override
			public void onStateChange() {

			}
		});
		popDialog.show();
	}

	/**
	 * Public entry point named in itemFocusClick. Checks run only when the field loses focus.
	 */
	public void vaildAccount(View v, boolean hasFocus) {
		vaildAccount(hasFocus);
	}

	/**
	 * Name rules: empty shows "not null"; a length outside 2 to 15 shows the length message (for
	 * example, "A" of length 1 fails); otherwise the check mark shows.
	 */
	private void vaildAccount(boolean hasFocus) {
		if (!hasFocus) {
			iv_name_right.setVisibility(View.GONE);
			if (TextUtils.isEmpty(et_name.getText().toString())) {
				valid_username.setVisibility(View.VISIBLE);
				valid_username.setText(getString(R.string.receiver_name_not_null));
			} else if (et_name.getText().toString().length() < 2
					|| et_name.getText().toString().length() > 15) {
				valid_username.setText(getString(R.string.receiver_name_length));
				valid_username.setVisibility(View.VISIBLE);
			} else {
				valid_username.setVisibility(View.GONE);
				iv_name_right.setVisibility(View.VISIBLE);
			}
		}

	}

	public void vaildAddress(View v, boolean hasFocus) {
		vaildAddress(hasFocus);
	}

	/**
	 * Detail must be 5 to 60 characters long. For example, "Room" of length 4 fails.
	 */
	private void vaildAddress(boolean hasFocus) {
		if (!hasFocus) {
			iv_address_right.setVisibility(View.GONE);
			if (TextUtils.isEmpty(et_detail_address.getText().toString())) {
				valid_address.setVisibility(View.VISIBLE);
				valid_address.setText(getString(R.string.pls_input_detail_address));
			} else if (et_detail_address.getText().toString().length() < 5
					|| et_detail_address.getText().toString().length() > 60) {
				valid_address.setText(getString(R.string.receiver_address_length));
				valid_address.setVisibility(View.VISIBLE);
			} else {
				valid_address.setVisibility(View.GONE);
				iv_address_right.setVisibility(View.VISIBLE);
			}
		}
	}

	public void vaildMobile(View v, boolean hasFocus) {
		vaildMobile(hasFocus);
	}

	/**
	 * Validity is decided by Utils.isMobile. The message only depends on length: under 11
	 * characters asks for eleven digits, and anything longer gets the other message.
	 */
	private void vaildMobile(boolean hasFocus) {
		if (!hasFocus) {
			iv_phone_right.setVisibility(View.GONE);
			if (TextUtils.isEmpty(et_mobile.getText().toString())) {
				valid_mobile.setVisibility(View.VISIBLE);
				valid_mobile.setText(getString(R.string.pls_input_mobile));
			} else if (!Utils.isMobile(et_mobile.getText().toString())) {
				if (et_mobile.getText().toString().length() < 11) {
					valid_mobile.setText(getString(R.string.pls_input_eleven_digit_code));
				} else {
					valid_mobile.setText(getString(R.string.pls_input_assign_valid_pwd));
				}
				valid_mobile.setVisibility(View.VISIBLE);
			} else {
				valid_mobile.setVisibility(View.GONE);
				iv_phone_right.setVisibility(View.VISIBLE);
			}
		}

	}

	public void vaildPostCode(View v, boolean hasFocus) {
		vaildPostCode(hasFocus);
	}

	/**
	 * Only a minimum of 6 characters is checked; longer codes pass. For example, "12345" fails.
	 */
	private void vaildPostCode(boolean hasFocus) {
		if (!hasFocus) {
			iv_postcode_right.setVisibility(View.GONE);
			if (TextUtils.isEmpty(et_post_code.getText().toString())) {
				valid_postcode.setVisibility(View.VISIBLE);
				valid_postcode.setText(getString(R.string.pls_input_postcode));
			} else if (et_post_code.getText().toString().length() < 6) {
				valid_postcode.setText(getString(R.string.postcode_right));
				valid_postcode.setVisibility(View.VISIBLE);
			} else {
				valid_postcode.setVisibility(View.GONE);
				iv_postcode_right.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The area has no text check, only whether pcaid is set.
	 */
	private void vaildArea() {
		if (pcaid == 0) {
			valid_area.setVisibility(View.VISIBLE);
		} else {
			valid_area.setVisibility(View.GONE);
		}
	}

	@Override
	public void back(View v) {
		// The title-bar back action returns "no change" to the caller.
		setResultToActivity(NO_ADDRESS_RESULT, null);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of Back is handled. Repeats and other keys go to the default
		// handling.
		if (event.getRepeatCount() == 0) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK :
					setResultToActivity(NO_ADDRESS_RESULT, null);
					return true;
				default :
					break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the typed fields and the checkbox across recreation.
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putString("name", et_name.getText().toString());
			outState.putString("tel", et_mobile.getText().toString());
			outState.putString("code", et_post_code.getText().toString());
			outState.putString("addr", et_detail_address.getText().toString());
			outState.putBoolean("default", chk_default_address.isChecked());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			et_name.setText(savedInstanceState.getString("name"));
			et_mobile.setText(savedInstanceState.getString("tel"));
			et_post_code.setText(savedInstanceState.getString("code"));
			et_detail_address.setText(savedInstanceState.getString("addr"));
			chk_default_address.setChecked(savedInstanceState.getBoolean("default"));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvavo.mmt.BaseActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Drops references to the records, the dialog and the reply before the base class cleans
		// up.
		editAddress = null;
		address = null;
		popDialog = null;
		entity = null;
		recycleGC();
		super.onDestroy();
	}

}
