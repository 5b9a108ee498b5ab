/*
 * Lists the user's delivery addresses and sends set-default and delete requests for them. Each
 * request runs on its own worker thread and reports through onNext or onError, tagged with one of
 * three strings in msg.obj. handleOtherMessage uses the tag to tell the list load apart from the
 * two updates, which share updateAddr, and after every update it reloads the list. A long press
 * toggles isSelected on one address so the adapter shows its buttons, and a later tap closes them.
 * In select mode each load rebinds selectAddr to the entry with the same AddID, or marks it
 * deleted, and back or a tap returns the result through setResultToActivity.
 */
package com.ralvavo.mmt.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.AddressListAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.Address;
import com.ralvavo.mmt.pojo.AddressData;
import com.ralvavo.mmt.pojo.UpdateAddrCS;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 我的收货地址: a tap edits an address, a long press shows its set-default and delete buttons.
 * Opened with "selectAddr" (by the order screen) a tap returns the address instead, and back
 * returns the address passed in as "address", or "selectHasDel" when it has been deleted.
 */
public class MyAddressListActivity extends BaseActivity implements InitMethod {

	/**
	 * Request codes for EditAddressActivity. For both codes, only the ADD_ADDRESS_RESULT result
	 * reloads the list.
	 */
	private static final int ADD_ADDRESS_REQ = 1;
	private static final int EDIT_ADDRESS_REQ = 2;
	/** EditAddressActivity's result after a save or a delete */
	private static final int ADD_ADDRESS_RESULT = 101;
	/**
	 * Sent as the "edit" extra. It equals EDIT_ADDRESS_REQ in value, but it is an extra, not a
	 * request code.
	 */
	private static final int EDIT_ADDRESS = 2;

	/**
	 * These tags go into msg.obj and are compared with equals. A message without one of them falls
	 * into the update branch of handleOtherMessage.
	 */
	private static final String LIST_REQUEST = "list";
	private static final String DEFAULT_REQUEST = "default";
	private static final String DELETE_REQUEST = "delete";

	@ViewInject(id = R.id.title_tv, textId = R.string.receiver_address_manage)
	private TextView title_tv;
	@ViewInject(id = R.id.gv_my_address_list, itemClick = "addressItemClick", itemLongClick = "addressItemLongClick")
	private ListView gv_my_address_list;
	@ViewInject(id = R.id.noAddrLayout)
	private View noAddrLayout;
	@ViewInject(id = R.id.txtAddAddr, click = "addAddress")
	private TextView txtAddAddr;

	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	@ViewInject(id = R.id.mmt_error_retrybtn, click = "retryLoadDataClick")
	private Button mmt_error_retrybtn;

	private List<Address> addresses = new ArrayList<Address>();
	private AddressListAdapter adapter;
	private AddressData addressData;
	private UpdateAddrCS updateAddr;
	/**
	 * Only init checks this flag; the set-default and delete threads start whatever its value.
	 */
	private boolean running = false;

	/** opened to choose an address */
	private boolean selectMode;
	/** the address chosen before, kept up to date by each load */
	private Address selectAddr;
	/**
	 * Set when a load no longer contains the chosen address; nothing here sets it back to false.
	 */
	private boolean selectHasDel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_address_list_activity);
		selectMode = getIntent().getBooleanExtra("selectAddr", false);
		// Null when the caller passed no address, and then updateSelectAddr tracks nothing.
		selectAddr = (Address) getIntent().getSerializableExtra("address");
		// The adapter holds this same list object, so clear, addAll and notifyDataSetChanged are
		// enough to refresh the view; replacing the list object would detach it.
		adapter = new AddressListAdapter(addresses, this);
		gv_my_address_list.setAdapter(adapter);
		// The first load starts here; later loads come from the update replies, from the activity
		// results, from retry and from onReaload.
		init();
	}

	@Override
	public void init() {
		setLoadLoadingView(mmt_data_loading, gv_my_address_list);
		// The empty-list layout is hidden during a load and shown again only when the reply has no
		// addresses.
		noAddrLayout.setVisibility(View.GONE);
		if (!running) {
			running = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						addressData = dataReq.getAddressList();
						onNext(MUICode.FLAG_UI_SUC_HASDATA, LIST_REQUEST);
					} catch (Exception e) {
						e.printStackTrace();
						// 4 is the code that handleOtherMessage reads as a connection failure, in
						// both its branches.
						onError(4, LIST_REQUEST);
					} finally {
						running = false;
					}
				}
			}).start();
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		// A null obj fails this check and is handled as an update reply.
		if (LIST_REQUEST.equals(msg.obj)) {
			if (msg.what == 4) {
				setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			} else if (addressData != null && addressData.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				// The list is cleared before it is refilled, and a null Data or AddressLst leaves
				// it empty, which shows the no-address layout.
				addresses.clear();
				if (addressData.Data != null && addressData.Data.AddressLst != null) {
					addresses.addAll(addressData.Data.AddressLst);
				}
				// The chosen address is rebound before the adapter refreshes, so back returns the
				// fields as they are after any edit.
				updateSelectAddr();
				adapter.notifyDataSetChanged();
				// Example: a reply with zero addresses shows the no-data view and noAddrLayout;
				// one or more show the list.
				if (addresses.size() > 0) {
					setLoadResultView(mmt_data_loading, gv_my_address_list);
				} else {
					setLoadResultNoData(mmt_data_loading, gv_my_address_list);
					noAddrLayout.setVisibility(View.VISIBLE);
				}
			} else if (addressData != null && addressData.ErrorCode == MUICode.DATA_NO_LOGIN) {
				ToastUtil.showToast(this, addressData.ErrorMessage);
				// The login screen's NO_LOGIN result comes back to onActivityResult, which reloads
				// after a login or finishes otherwise.
				redirectUserStateForResult(NO_LOGIN);
			} else if (addressData != null) {
				ToastUtil.showToast(this, addressData.ErrorMessage);
				setLoadErrorView(mmt_data_loading, mmt_data_server_error, gv_my_address_list);
			} else {
				setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			}
		} else {
			// This closes the dialog opened by setDefauleAddress or delAddress before any toast.
			optDailogDismiss();
			if (msg.what == 4) {
				ToastUtil.showToast(this, R.string.connect_time_out);
			} else if (updateAddr != null && updateAddr.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				// Only a delete gets a success toast; a new default shows up through the reload
				// alone.
				if (DELETE_REQUEST.equals(msg.obj)) {
					ToastUtil.showToast(this, R.string.del_success);
				}
			} else if (updateAddr != null && updateAddr.ErrorCode == MUICode.DATA_NO_LOGIN) {
				ToastUtil.showToast(this, updateAddr.ErrorMessage);
				redirectUserStateForResult(NO_LOGIN);
				// The early return skips the reload while the login screen is open;
				// onActivityResult reloads once the login succeeds.
				return;
			} else if (updateAddr != null) {
				ToastUtil.showToast(this, updateAddr.ErrorMessage);
			} else {
				ToastUtil.showToast(this, R.string.request_error);
			}
			// The list shows the server's flags again (the adapter marks the new default itself).
			init();
		}
	}

	/**
	 * The chosen address follows its edits; when it is no longer in the list it has been deleted.
	 */
	private void updateSelectAddr() {
		if (selectAddr == null) {
			return;
		}
		for (Address address : addresses) {
			// Addresses are matched by AddID, not by object, because each load brings new Address
			// objects.
			if (address.AddID == selectAddr.AddID) {
				selectAddr = address;
				return;
			}
		}
		// Example: the chosen AddID is 7 and the loaded list holds 3 and 5, so selectAddr becomes
		// null and selectHasDel true, and back then returns a null address with true.
		selectAddr = null;
		selectHasDel = true;
	}

	/** 选择或修改地址; a tap on a list with open buttons only closes them. */
	public void addressItemClick(AdapterView<?> parent, View view, int position, long id) {
		// When buttons were open, the tap only closes them and neither selects nor edits.
		if (clearSelected()) {
			adapter.notifyDataSetChanged();
			return;
		}
		Address address = (Address) parent.getAdapter().getItem(position);
		if (selectMode) {
			Bundle pBundle = new Bundle();
			pBundle.putSerializable("selectAddr", address);
			// A fresh choice always reports false, even after the earlier chosen address was
			// deleted.
			pBundle.putBoolean("selectHasDel", false);
			setResultToActivity(RESULT_OK, pBundle);
		} else {
			Bundle pBundle = new Bundle();
			pBundle.putInt("edit", EDIT_ADDRESS);
			pBundle.putSerializable("address", address);
			// the area names the row shows
			pBundle.putString("ads", ((TextView) view.findViewById(R.id.tv_address)).getText().toString());
			openForResultActivity(EditAddressActivity.class, pBundle, EDIT_ADDRESS_REQ);
		}
	}

	/** 显示设为默认和删除 */
	public boolean addressItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Address address = (Address) parent.getAdapter().getItem(position);
		// The state is read before clearSelected. Example: a long press on the open row closes it,
		// and one on another row closes the first row and opens this one.
		boolean show = !address.isSelected;
		clearSelected();
		address.isSelected = show;
		adapter.notifyDataSetChanged();
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	private boolean clearSelected() {
		boolean had = false;
		for (Address address : addresses) {
			// Every row is closed, and the OR remembers whether any row was open.
			had |= address.isSelected;
			address.isSelected = false;
		}
		return had;
	}

	/** 新增地址 */
	public void addAddress(View v) {
		// No "edit" extra is sent, so EditAddressActivity gets only the request code.
		openForResultActivity(EditAddressActivity.class, ADD_ADDRESS_REQ);
	}

	/** 重新加载 */
	public void onReaload() {
		clearSelected();
		init();
	}

	/** 设为默认收货地址 */
	public void setDefauleAddress(final Address address) {
		// Only this row's buttons are closed before the request; the reload that follows rebuilds
		// the list anyway.
		address.isSelected = false;
		optDailogShow(getString(R.string.opt_loading), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					updateAddr = dataReq.setDefauleAddress(0, address.AddID);
					onNext(MUICode.FLAG_UI_SUC_HASDATA, DEFAULT_REQUEST);
				} catch (Exception e) {
					e.printStackTrace();
					onError(4, DEFAULT_REQUEST);
				}
			}
		}).start();
	}

	/** 删除地址 */
	public void delAddress(final int addId) {
		// All rows are closed, so no buttons stay open for an address that is being removed.
		clearSelected();
		optDailogShow(getString(R.string.opt_loading), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					updateAddr = dataReq.deleteAddress(addId);
					onNext(MUICode.FLAG_UI_SUC_HASDATA, DELETE_REQUEST);
				} catch (Exception e) {
					e.printStackTrace();
					onError(4, DELETE_REQUEST);
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancel, leaves the list as it is.
		if ((requestCode == ADD_ADDRESS_REQ || requestCode == EDIT_ADDRESS_REQ) && resultCode == ADD_ADDRESS_RESULT) {
			init();
		} else if (requestCode == NO_LOGIN && resultCode == NO_LOGIN) {
			// After the login screen, the list reloads if the user is now logged in; otherwise
			// this screen closes.
			if (getLoginState()) {
				init();
			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void retryLoadDataClick(View v) {
		// The error views are reset to the loading state before the new load starts.
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, gv_my_address_list);
		init();
	}

	/**
	 * Choosing an address, back returns the one chosen before (as edited), or selectHasDel.
	 */
	@Override
	public void back(View v) {
		if (selectMode) {
			Bundle pBundle = new Bundle();
			pBundle.putBoolean("selectHasDel", selectHasDel);
			pBundle.putSerializable("selectAddr", selectAddr);
			// In select mode the result is sent even when selectAddr is null, so the caller learns
			// about a deletion through selectHasDel.
			setResultToActivity(RESULT_OK, pBundle);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware Back key goes through back, so select mode returns its result the same way
		// the title bar's back does; back here does not use its View argument.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
