package com.ralvavo.mmt.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.ImContractsAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.ImMessageService;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.pojo.ImContractDelCS;
import com.ralvavo.mmt.pojo.ImContractsEntity;
import com.ralvavo.mmt.pojo.ImContractsInfoSC;
import com.ralvavo.mmt.pojo.ImMsgEntity;
import com.ralvavo.mmt.pojo.UserData;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**
 * 联系人: the IM contacts, pages of 10 loaded on scrolling to the end. A contact opens
 * ImChattingActivity; a long press deletes it.
 */
public class ImContractsActivity extends BaseActivity implements InitMethod {

	/** request code of the chat, which ImChattingActivity also returns as its result code */
	public static final int REQUEST_CHATTING = 1;

	private static final String CONTRACTS_REQUEST = "contracts";
	private static final String DELETE_REQUEST = "delete";

	@ViewInject(id = R.id.title_tv, textId = R.string.im_contracts_title)
	private TextView title_tv;
	@ViewInject(id = R.id.lv_im_contracts_list, itemClick = "contractItemClick", itemLongClick = "contractItemLongClick")
	private ListView lv_im_contracts_list;
	@ViewInject(id = R.id.no_contracts)
	private TextView no_contracts;

	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	@ViewInject(id = R.id.mmt_error_retrybtn, click = "retryLoadDataClick")
	private Button mmt_error_retrybtn;

	private List<ImContractsEntity> contracts = new ArrayList<ImContractsEntity>();
	private ImContractsAdapter adapter;
	private ImContractsInfoSC contractsInfo;
	private ImContractDelCS contractDel;
	/** the contact being deleted, then the one being chatted with */
	private ImContractsEntity curItem;

	private int curPage;
	private int pageCount;
	private boolean running = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_contracts);
		adapter = new ImContractsAdapter(this, contracts);
		lv_im_contracts_list.setAdapter(adapter);
		lv_im_contracts_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The next page loads once the last row is on screen.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && curPage < pageCount) {
					loadContracts();
				}
			}
		});
		init();
	}

	@Override
	public void init() {
		if (detectionUserState()) {
			setLoadLoadingView(mmt_data_loading, lv_im_contracts_list);
			loadContracts();
		}
	}

	private void loadContracts() {
		if (running) {
			return;
		}
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					contractsInfo = dataReq.getImContractsInfo(curPage + 1);
					if (contractsInfo != null && contractsInfo.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA && contractsInfo.Data != null
							&& contractsInfo.Data.ImContractsPageData != null
							&& contractsInfo.Data.ImContractsPageData.DataList != null) {
						setLocalMessages(contractsInfo.Data.ImContractsPageData.DataList);
					}
					onNext(MUICode.FLAG_UI_SUC_HASDATA, CONTRACTS_REQUEST);
				} catch (Exception e) {
					e.printStackTrace();
					onError(4, CONTRACTS_REQUEST);
				} finally {
					running = false;
				}
			}
		}).start();
	}

	/**
	 * Messages kept in MessageInfo are newer than the server's summary: where the local table has
	 * messages with a contact, its unread count (messages from the contact not yet read, still
	 * SEND_SUCCESS) and last message replace the server's.
	 */
	private void setLocalMessages(List<ImContractsEntity> list) {
		UserData userData = StoreViewDatas.getUserData(this);
		if (userData == null || !Utils.isCheck(userData.IMUID)) {
			return;
		}
		for (ImContractsEntity item : list) {
			// "count,message,time"; the message itself may hold commas.
			String local = operater.getNotReadMsg(userData.IMUID, item.IMUID, EnumInterface.MessageStatusType.SEND_SUCCESS);
			if (Utils.isCheck(local)) {
				int first = local.indexOf(',');
				int last = local.lastIndexOf(',');
				item.NotReadMessageCount = Integer.parseInt(local.substring(0, first));
				item.LastMessageContent = local.substring(first + 1, last);
				item.LastMessageTime = local.substring(last + 1);
			}
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		if (CONTRACTS_REQUEST.equals(msg.obj)) {
			if (msg.what == 4) {
				if (contracts.size() == 0) {
					setLoadNetErrorView(mmt_data_error, mmt_data_loading);
				}
			} else if (contractsInfo != null && contractsInfo.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				setLoadResultView(mmt_data_loading, lv_im_contracts_list);
				if (contractsInfo.Data != null && contractsInfo.Data.ImContractsPageData != null
						&& contractsInfo.Data.ImContractsPageData.DataList != null
						&& contractsInfo.Data.ImContractsPageData.DataList.size() > 0) {
					curPage++;
					pageCount = Utils.getPageCount(contractsInfo.Data.ImContractsPageData.DataCount);
					contracts.addAll(contractsInfo.Data.ImContractsPageData.DataList);
				} else {
					// No more pages.
					pageCount = curPage;
				}
				adapter.notifyDataSetChanged();
				showNoContracts();
			} else if (contractsInfo != null && contractsInfo.ErrorCode == MUICode.DATA_NO_LOGIN) {
				ToastUtil.showToast(this, contractsInfo.ErrorMessage);
				redirectUserStateForResult(NO_LOGIN);
			} else if (contractsInfo != null) {
				ToastUtil.showToast(this, contractsInfo.ErrorMessage);
				if (contracts.size() == 0) {
					setLoadErrorView(mmt_data_loading, mmt_data_server_error, lv_im_contracts_list);
				}
			} else if (contracts.size() == 0) {
				setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			}
		} else if (DELETE_REQUEST.equals(msg.obj)) {
			optDailogDismiss();
			if (msg.what == 4) {
				ToastUtil.showToast(this, R.string.connect_time_out);
			} else if (contractDel != null && contractDel.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				ToastUtil.showToast(this, R.string.del_success);
				contracts.remove(curItem);
				adapter.notifyDataSetChanged();
				showNoContracts();
			} else if (contractDel != null && contractDel.ErrorCode == MUICode.DATA_NO_LOGIN) {
				ToastUtil.showToast(this, contractDel.ErrorMessage);
				redirectUserState();
			} else if (contractDel != null) {
				ToastUtil.showToast(this, contractDel.ErrorMessage);
			} else {
				ToastUtil.showToast(this, R.string.del_failed);
			}
		}
	}

	private void showNoContracts() {
		no_contracts.setVisibility(contracts.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/** 打开对话 */
	public void contractItemClick(AdapterView<?> parent, View view, int position, long id) {
		curItem = (ImContractsEntity) parent.getAdapter().getItem(position);
		Bundle pBundle = new Bundle();
		pBundle.putParcelable("item", curItem);
		openForResultActivity(ImChattingActivity.class, pBundle, REQUEST_CHATTING);
	}

	/** 删除联系人 */
	public boolean contractItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final ImContractsEntity item = (ImContractsEntity) parent.getAdapter().getItem(position);
		PromptDialog popDialog = new PromptDialog(this);
		popDialog.setMessage(getString(R.string.delete_message));
		popDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener() {
			@Override
			public void onStateChange() {
				deleteContract(item);
			}
		});
		popDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener() {
			@Override
			public void onStateChange() {
			}
		});
		popDialog.show();
		return true;
	}

	private void deleteContract(final ImContractsEntity item) {
		curItem = item;
		optDailogShow(getString(R.string.opt_loading), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					contractDel = dataReq.deleteImContract(item.IMUID);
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
		if (requestCode == REQUEST_CHATTING && resultCode == REQUEST_CHATTING && curItem != null) {
			// The conversation has been read: its unread messages leave the tab badge.
			if (ImMessageService.getInstance() != null) {
				ImMessageService.getInstance().setNotReadCount(
						Math.max(0, ImMessageService.getInstance().getNotReadCount() - curItem.NotReadMessageCount));
			}
			curItem.NotReadMessageCount = 0;
			ImMsgEntity lastMsg = data != null ? (ImMsgEntity) data.getParcelableExtra("lastMsg") : null;
			if (lastMsg != null) {
				curItem.LastMessageContent = lastMsg.Message;
				curItem.LastMessageTime = lastMsg.SendTime;
			}
			adapter.notifyDataSetChanged();
		} else if (requestCode == NO_LOGIN && resultCode == NO_LOGIN) {
			if (getLoginState()) {
				curPage = 0;
				pageCount = 0;
				contracts.clear();
				init();
			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void retryLoadDataClick(View v) {
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lv_im_contracts_list);
		loadContracts();
	}
}
