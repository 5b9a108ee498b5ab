/*
 * Shows a list of commodity units for the user to pick one. It reads the units from the local
 * store through operater when that store holds any. It fetches them from the server on a worker
 * thread when the store is empty, or when Utils.currentThanShareDate reports the saved init time
 * as due. handleOtherMessage swaps the loading, error and list views by message code and builds
 * the adapter. Tapping a row returns its Key and Value to the caller under OBTAIN_UNIT.
 */
package com.ralvavo.mmt.commodity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.UnitAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.pojo.InitData;
import com.ralvavo.mmt.pojo.Unit;
import com.ralvavo.mmt.pojo.UnitSC;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**
 * 商品单位选择
 * 
 */
public class UnitActivity extends BaseActivity implements InitMethod {
	/**
	 * The annotation routes clicks to onClick by name, where a retry runs the fetch again.
	 */
	@ViewInject(click = "onClick", id = R.id.mmt_error_retrybtn)
	private Button mmt_error_retrybtn;
	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	@ViewInject(id = R.id.no_unit)
	private TextView no_unit;

	@ViewInject(id = R.id.title_tv,textId = R.string.unit)
	private TextView title_tv;
	/**
	 * Row taps reach unitItemClick by name through the annotation.
	 */
	@ViewInject(id = R.id.lv_unit_list, itemClick = "unitItemClick")
	private ListView lv;

	private UnitAdapter adapter;
	/**
	 * The worker thread appends to this list and the adapter wraps it, so both must see the same
	 * instance.
	 */
	private List<Unit> units;
	/**
	 * The caller's current unit Value, or null when the "unit" extra is absent; the adapter uses
	 * it to mark the selection.
	 */
	private String unit;
	private UnitSC unitSC;

	/**
	 * The result code that tells the caller this picker's Bundle came back.
	 */
	private final static int OBTAIN_UNIT = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unit_activity);
		unit = getIntent().getStringExtra("unit");
		// A store count of zero means nothing is cached, so init starts a first fetch.
		if (operater.findUnits() == 0) {
			init();
		} else {
			InitData initData = StoreViewDatas.getInitData(this);
			try {
				// When the saved time is due, the cache is dropped and refetched, and the init
				// time is stamped again.
				if (Utils.currentThanShareDate(initData.time)) {
					operater.delUnits();
					units = new ArrayList<Unit>();
					loadUnits();
					initData.time = Utils.getCurrentTime().toString();
					StoreViewDatas.saveInitData(this, initData);
				} else {
					units = operater.findAllUnits();
					loadAdapter();
				}
			} catch (Exception e) {
				// An exception before loadAdapter runs is only printed, and the list is left
				// without an adapter.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void init() {
		// A new list is made before the fetch so the worker's addAll has a target.
		units = new ArrayList<Unit>();
		setLoadLoadingView(mmt_data_loading, lv);
		initUnits();
	}

	private void initUnits() {
		InitData initData = StoreViewDatas.getInitData(this);
		// The time is stamped before fetching, so later opens compare against this moment even if
		// the fetch fails.
		initData.time = Utils.getCurrentTime().toString();
		StoreViewDatas.saveInitData(this, initData);
		loadUnits();
	}

	private void loadUnits() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					unitSC = dataReq.getAllUnits();
					// A null response goes to onError and never reaches onNext.
					if (unitSC == null) {
						onError();
						return;
					}
					// An empty list saves nothing, but onNext is still called.
					if (unitSC != null
							&& unitSC.Data.LstUnits.size() > 0) {
						// Rows are appended, not replaced, so a retry adds to what the list
						// already holds; the same rows are saved to the local store.
						operater.saveUnits(unitSC.Data.LstUnits);
						units.addAll(unitSC.Data.LstUnits);
					}
					onNext();
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including null Data or LstUnits, ends in onError.
					onError();
				}
			}

		}).start();
	}

	private void loadAdapter() {
		// The adapter is built only once; later calls just notify it, which works because it wraps
		// the same units list that the worker appended to.
		if (adapter == null) {
			adapter = new UnitAdapter(this, units, unit);
			lv.setAdapter(adapter);
			if (Utils.isCheck(unit) && units != null) {
				// 定位到当前选中的单位
				int pos = 0;
				// pos counts the rows before the first matching Value, e.g. Values [box, kg, pcs]
				// with unit "kg" give pos 1; with no match, pos ends at the list size.
				for (Unit u : units) {
					if (u.Value.equals(unit)) {
						break;
					}
					pos++;
				}
				lv.setSelection(pos);
			}
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		// Message code 4 replaces the loading view with the network error view.
		case 4:
			setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			setLoadResultView(mmt_data_loading, lv);
			// The server's ErrorCode decides whether to fill the list or toast the server's
			// message.
			if (unitSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				loadAdapter();
			} else {
				ToastUtil.showToast(UnitActivity.this, unitSC.ErrorMessage);
			}
			break;
		default:
			break;
		}
	}

	private void setRetryView() {
		// Hides the empty-unit text before the views are reset for another load.
		no_unit.setVisibility(View.GONE);
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error,
				lv);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mmt_error_retrybtn:
			setRetryView();
			// A retry re-stamps the time and fetches into the existing units list.
			initUnits();
			break;
		}
	}

	public void unitItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Unit entity = (Unit) parent.getAdapter().getItem(position);
		// A null row is ignored, so no result is sent.
		if (entity != null) {
			Bundle pBundle = new Bundle();
			pBundle.putInt("key", entity.Key);
			pBundle.putString("value", entity.Value);
			setResultToActivity(OBTAIN_UNIT, pBundle);
		}
	}

	@Override
	protected void onDestroy() {
		// Both branches drop the reference; clear also empties the list the adapter holds.
		if (units != null && units.size() > 0) {
			units.clear();
			units = null;
		} else {
			units = null;
		}
		unitSC = null;
		adapter = null;
		recycleGC();
		super.onDestroy();
	}
}
