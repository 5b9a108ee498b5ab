/*
 * Drives a search screen that shows one of three lists under the search box: hot search keys from
 * the server, the user's saved history from the local database, or name matches for the typed key,
 * and opens the result screen for a submitted key. Each list loads on a background thread that
 * refills historyMidLst on the UI thread and posts a status code with the list's SearchType
 * through onNext or onError to handleOtherMessage. searchType records which list is wanted now, so
 * a result tagged with another type is not bound. The box starts unfocusable; a tap focuses it,
 * and focus, text changes and an 800 ms debounce decide which list loads. Returning from another
 * screen runs onActivityResult, which either keeps the current list or resets the box and reloads
 * hot keys.
 */
package com.ralvavo.mmt.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.SearchHistoryListAdapter;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.db.DBOperate;
import com.ralvavo.mmt.pojo.McodePromptSC;
import com.ralvavo.mmt.pojo.SearchHistory;
import com.ralvavo.mmt.pojo.ShopMCode;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;

public class SearchActivity extends BaseActivity implements InitMethod {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance sits between
	 * those two calls.
	 */
	public static SearchActivity instanceActivity;
	/**
	 * Used both as the request code for screens opened here and as the result code
	 * onActivityResult looks for; only when both match can the current list be kept.
	 */
	public static int SEARCH_INDEX = 10000;
	/**
	 * Static, so it is shared across instances: false after searchHotsShow, true after matchKeylst
	 * or initHistoryLst; onActivityResult reads it to decide whether to reload.
	 */
	private static boolean isExchange = false;// 是否已切换到匹配或历史列表
	@ViewInject(click = "goCategory", id = R.id.img_category_Index_btn)
	private LinearLayout img_category_Index_btn;// 分类
	@ViewInject(click = "showTypes", id = R.id.select_type_btn)
	private LinearLayout layoutType;// 选择类别LinearLayout
	@ViewInject(click = "showTypes", id = R.id.search_txttype)
	private TextView txtTypes;// 类别
	@ViewInject(id = R.id.search_type_icon)
	private ImageView imgSearchType;
	@ViewInject(click = "searchToResult", id = R.id.search_btngo)
	private ImageButton btnSearchGo;// 搜尋按钮
	@ViewInject(id = R.id.search_txtkey)
	private EditText txtSearchKey;// 搜索框
	@ViewInject(id = R.id.search_noresult)
	private LinearLayout viewNothing;
	@ViewInject(id = R.id.lv_searchHistory_list)
	private ListView lvSearchHistory;// 历史搜索记录列表
	@ViewInject(id = R.id.search_hotheader)
	private LinearLayout searchHotHeaderView;// 热门headview
	@ViewInject(id = R.id.imgHot)
	private ImageView imgHot;// 热门小图标
	@ViewInject(id = R.id.txtHistoryKey)
	private TextView txtHistoryHead;// 历史搜索记录header
	@ViewInject(id = R.id.btnHistoryClear)
	private LinearLayout btnHistoryClear;// 清空按钮
	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;

	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;

	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;

	@ViewInject(id = R.id.mmt_error_retrybtn)
	private Button mmt_error_retrybtn;

	/**
	 * Last key a match lookup ran for; runMacth skips a lookup when the box text equals it, and
	 * setMatchKeyTitle puts it into the count title.
	 */
	public String matchKey;
	/**
	 * True only while the search box has focus; text changes made while it is false start no
	 * lookup and no history load.
	 */
	private boolean isActiveEdit = false;// 是否获得焦点
	/**
	 * When false, init skips hiding the clear button and reloading hot keys, so the list on screen
	 * stays as it was.
	 */
	private boolean exeInit = true;// 执行初始化事件

	/**
	 * The list mode wanted now; each loader sets it before fetching, and handleOtherMessage drops
	 * results tagged with another mode. searchGo overwrites it with product or shop before opening
	 * results.
	 */
	public EnumInterface.SearchType searchType = EnumInterface.SearchType.SEARCH_HOT;
	/**
	 * historyMidLst is the loaders' working list; historyLst is the copy bound to the ListView,
	 * refilled only in loadHistoryListAdapter and emptied by clearHistory.
	 */
	private List<SearchHistory> historyLst = new ArrayList<SearchHistory>();// 记录
	private List<SearchHistory> historyMidLst = new ArrayList<SearchHistory>();// 记录

	private SearchHistoryListAdapter historyLstAdapter; // 记录适配器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instanceActivity = this;
		// Cleared before init so the first searchHotsShow call is not skipped.
		isHotReing = false;
		isActiveEdit = false;
		setContentView(R.layout.search_page_activity);
		init();
	}

	/* 跳转到搜尋结果列表外层界面 */
	public void searchToResult(View v) {
		String searchKey = txtSearchKey.getText().toString().trim();
		searchGo(searchKey);
	}

	private void searchGo(String searchKey) {
		// Keys read from the box are trimmed first, so a key of only spaces also ends here; a
		// history item's key is passed as stored.
		if (searchKey.equals("")) {
			Toast.makeText(this, "请输入搜索关键词！", Toast.LENGTH_SHORT).show();
		} else {
			// 跳转搜索结果列表
			EnumInterface.SearchType nowType = (EnumInterface.SearchType) txtTypes.getTag();
			// Only the product or shop tag is copied; init and showTypes set no other tag, so a
			// match, history or hot mode held in searchType is replaced before it is sent.
			if (nowType == EnumInterface.SearchType.SEARCH_PRODUCT) {
				this.searchType = EnumInterface.SearchType.SEARCH_PRODUCT;
			} else if (nowType == EnumInterface.SearchType.SEARCH_SHOP) {
				this.searchType = EnumInterface.SearchType.SEARCH_SHOP;
			}

			Bundle pBundle = new Bundle();
			pBundle.putString("searchKey", searchKey);
			pBundle.putString("searchType", this.searchType.toString());
			// onActivityResult keeps the current list only if the opened screen finishes with
			// result code SEARCH_INDEX.
			openForResultActivity(SearchMainActivity.class, pBundle, SEARCH_INDEX);
		}
	}

	/* 选择类别 */
	public void showTypes(View v) {
		// Flips between product and shop, changing the tag, icon, label and searchType together;
		// any other tag value leaves all of them unchanged.
		EnumInterface.SearchType nowType = (EnumInterface.SearchType) txtTypes.getTag();
		if (nowType == EnumInterface.SearchType.SEARCH_SHOP) {// 如果为店铺，改为产品
			txtTypes.setTag(EnumInterface.SearchType.SEARCH_PRODUCT);
			imgSearchType.setImageResource(R.drawable.proicon);
			txtTypes.setText("商品");
			searchType = EnumInterface.SearchType.SEARCH_PRODUCT;
		} else if (nowType == EnumInterface.SearchType.SEARCH_PRODUCT) {
			txtTypes.setText("店铺");
			imgSearchType.setImageResource(R.drawable.shopicon);
			txtTypes.setTag(EnumInterface.SearchType.SEARCH_SHOP);
			searchType = EnumInterface.SearchType.SEARCH_SHOP;
		}

	}

	@Override
	protected void onDestroy() {
		instanceActivity = null;
		recycleGC();
		super.onDestroy();
	}

	/* 加载初始化数据 */
	@Override
	public void init() {
		this.findByViewId();
		this.keyBack = true;

		txtTypes.setText("商品");
		txtTypes.setTag(EnumInterface.SearchType.SEARCH_PRODUCT);
		// init runs again on each return from the result page; the watcher is kept only once.
		this.txtSearchKey.removeTextChangedListener(searchTextWatcher);
		this.txtSearchKey.addTextChangedListener(searchTextWatcher);
		this.txtSearchKey.setOnFocusChangeListener(searchTextFocusChangeListener);
		this.txtSearchKey.setOnClickListener(searchTextClickListener);
		this.txtSearchKey.setOnEditorActionListener(searchTextEditorActionListener);
		// Made unfocusable on every init, so a tap through searchTextClickListener is needed
		// before typing and before the focus listener fires.
		this.txtSearchKey.setFocusable(false);// 初始化时将输入屏蔽，需要点击才编辑
		// onActivityResult sets this false only after a SEARCH_INDEX round trip while the hot list
		// was shown, so that list is kept instead of fetched again.
		if (exeInit) {
			this.btnHistoryClear.setVisibility(View.GONE);// 隐藏按钮
			this.searchHotsShow();// 加载热门搜尋
		}

	}

	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!TextUtils.isEmpty(s) && isActiveEdit) {
				try {

					btnHistoryClear.setVisibility(View.GONE);// 隐藏按钮
					mHandler.removeCallbacks(runMacth);
					// Debounce: each change cancels the pending lookup and reposts it, so typing
					// "a" then "ab" within 800 ms starts a single lookup for "ab".
					mHandler.postDelayed(runMacth, 800);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (isActiveEdit) {
				// Box emptied while focused: the pending lookup is dropped and the history list
				// loads instead.
				mHandler.removeCallbacks(runMacth);
				initHistoryLst();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private View.OnFocusChangeListener searchTextFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				isActiveEdit = true;
				String txtKey = txtSearchKey.getText().toString();
				mmt_data_error.setVisibility(View.GONE);
				// 如果搜索框为空时，显示历史记录
				if (isActiveEdit && txtKey.equals("")) {
					txtHistoryHead.setText("历史搜索");
					imgHot.setVisibility(View.GONE);
					initHistoryLst();
				} else {
					// 如果搜索框不为空时，动态显示匹配列表
					btnHistoryClear.setVisibility(View.GONE);
					// Focus with text already present, as after editSearchKey, looks matches up at
					// once instead of waiting for the debounce.
					matchKeylst(txtKey);
				}
			} else {
				isActiveEdit = false;
			}
		}
	};

	private View.OnClickListener searchTextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Acts only when the box lacks focus; it makes the box focusable, focuses it, which
			// fires the focus listener, then calls openInputWin on it.
			if (!txtSearchKey.hasFocus()) {
				txtSearchKey.setFocusable(true);
				txtSearchKey.setFocusableInTouchMode(true);
				txtSearchKey.requestFocus();
				openInputWin(txtSearchKey);
			}
		}
	};

	private TextView.OnEditorActionListener searchTextEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			String searchKey = txtSearchKey.getText().toString().trim();
			searchGo(searchKey);
			// Every editor action submits the box text; returning false leaves the event
			// unconsumed for the default handling.
			return false;
		}
	};

	private Handler mHandler = new Handler();
	// 输入停顿后按关键字检索匹配列表
	private Runnable runMacth = new Runnable() {

		@Override
		public void run() {
			String searchKey = txtSearchKey.getText().toString().trim();
			// Runs 800 ms after the last change; it re-reads the box and skips an empty key or one
			// equal to matchKey, so the same key is not fetched twice in a row.
			if (!TextUtils.isEmpty(searchKey) && !searchKey.equals(matchKey)) {
				matchKey = searchKey;
				matchKeylst(searchKey);
			}
		}
	};

	/* 匹配关键字 */
	private void matchKeylst(String keyStr) {
		// The mode switches before the fetch, so a hot or history result arriving later is
		// ignored, and isExchange makes onActivityResult reset the screen.
		searchType = EnumInterface.SearchType.SEARCH_MATCHKEY;
		isExchange = true;
		imgHot.setVisibility(View.GONE);// 隐藏热门图标
		EnumInterface.SearchType nowType = (EnumInterface.SearchType) txtTypes.getTag();
		if (nowType == EnumInterface.SearchType.SEARCH_SHOP) {
			txtHistoryHead.setText("搜索结果");
		} else if (nowType == EnumInterface.SearchType.SEARCH_PRODUCT) {
			// Example: key "abc" with product selected gives "《abc》相关品种" until results arrive and
			// setMatchKeyTitle replaces it with the count title.
			txtHistoryHead.setText(String.format("《%s》相关品种", keyStr));
		}
		searchMcodePrompt(keyStr.trim());
	}

	/* 检索匹配数据 */
	private void searchMcodePrompt(final String keyStr) {
		// The loading view covers the list while dataReq runs on its own thread; historyMidLst is
		// only touched inside the onUiThread runnable.
		this.setLoadLoadingView(mmt_data_loading, lvSearchHistory);
		viewNothing.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final McodePromptSC promptResult = dataReq.mcodePrompt(keyStr);

					onUiThread(new Runnable() {
						@Override
						public void run() {
							// Each hit adds only its MName as a SearchHistory key; a null result,
							// null Data, or null or empty DataList leaves the list empty and posts
							// the empty code.
							historyMidLst.clear();
							if (promptResult != null && promptResult.Data != null && promptResult.Data.McodexPromptResult.DataList != null
									&& promptResult.Data.McodexPromptResult.DataList.size() > 0) {
								SearchHistory searchHis = null;
								for (ShopMCode element : promptResult.Data.McodexPromptResult.DataList) {
									searchHis = new SearchHistory();
									searchHis.Search_Key = element.MName;
									historyMidLst.add(searchHis);
								}
							}

							// The codes match handleOtherMessage: 2 means an empty result and MUICode.FLAG_UI_SUC_HASDATA
							// means a list to show.
							if (historyMidLst.size() == 0) {
								onNext(2, EnumInterface.SearchType.SEARCH_MATCHKEY);
							} else {
								onNext(MUICode.FLAG_UI_SUC_HASDATA, EnumInterface.SearchType.SEARCH_MATCHKEY);
							}
						}
					});
				} catch (Exception e) {
					// Any exception from the request posts the failure code, which
					// handleOtherMessage shows as the network error view whatever the mode.
					onError(4, EnumInterface.SearchType.SEARCH_MATCHKEY);
				}

			}
		}).start();
	}

	/**
	 * Keeps searchHotsShow from starting a second hot-key fetch while one runs; a call during a
	 * fetch changes no title, icon or view.
	 */
	private boolean isHotReing = false;

	/** 检索热门搜尋数据 */
	private void searchHotsShow() {
		// Cleared even when a fetch is already running and the call does nothing else.
		this.isExchange = false;
		if (!isHotReing) {
			isHotReing = true;
			this.setLoadLoadingView(mmt_data_loading, lvSearchHistory);
			this.setLoadLoadingView(mmt_data_loading, mmt_data_error);
			searchType = EnumInterface.SearchType.SEARCH_HOT;
			viewNothing.setVisibility(View.GONE);
			imgHot.setVisibility(View.VISIBLE);// 显示热门图标
			txtHistoryHead.setText("热门搜索");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final McodePromptSC promptResult = dataReq.getHotSearchKey();

						onUiThread(new Runnable() {
							@Override
							public void run() {
								historyMidLst.clear();
								if (promptResult != null && promptResult.Data != null && promptResult.Data.McodexPromptResult.DataList != null
										&& promptResult.Data.McodexPromptResult.DataList.size() > 0) {
									SearchHistory searchHis = null;
									for (ShopMCode element : promptResult.Data.McodexPromptResult.DataList) {
										searchHis = new SearchHistory();
										searchHis.Search_Key = element.MName;
										historyMidLst.add(searchHis);
									}
								}

								if (historyMidLst.size() == 0) {
									onNext(2, EnumInterface.SearchType.SEARCH_HOT);
								} else {
									onNext(MUICode.FLAG_UI_SUC_HASDATA, EnumInterface.SearchType.SEARCH_HOT);
								}
							}
						});
					} catch (Exception e) {
						isHotReing = false;
						onError(4, EnumInterface.SearchType.SEARCH_HOT);
					} finally {
						// Cleared by the worker thread on both paths, so the next searchHotsShow
						// can fetch again.
						isHotReing = false;
					}

				}
			}).start();
		}
	}

	/* 初始化历史搜索记录 */
	private void initHistoryLst() {
		isExchange = true;
		searchType = EnumInterface.SearchType.SEARCH_HISTORY;
		// History replaces the matches, so typing the last key again looks it up again.
		matchKey = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// All saved history is read through DBOperate on the worker thread; it
					// replaces historyMidLst on the UI thread, and a database exception posts the
					// failure code.
					DBOperate dbOperate = new DBOperate(SearchActivity.this);
					// 拿到用户的搜尋记录
					final List<SearchHistory> nowHisLst = dbOperate.findSearchHistory();

					onUiThread(new Runnable() {
						@Override
						public void run() {
							historyMidLst.clear();
							historyMidLst.addAll(nowHisLst);

							if (historyMidLst.size() == 0) {
								onNext(2, EnumInterface.SearchType.SEARCH_HISTORY);
							} else {
								onNext(MUICode.FLAG_UI_SUC_HASDATA, EnumInterface.SearchType.SEARCH_HISTORY);
							}
						}
					});
				} catch (Exception e) {
					onError(4, EnumInterface.SearchType.SEARCH_HISTORY);
				}
			}
		}).start();
	}

	/** 动态加载历史记录列表 */
	private void loadHistoryListAdapter() {
		// With rows, the no-result view is hidden and a match title is rewritten with its count.
		if (historyMidLst != null && historyMidLst.size() > 0) {
			// 有数据显示
			viewNothing.setVisibility(View.GONE);
			setMatchKeyTitle();
		}

		// The clear button shows only for a non-empty history list; hot and match lists always
		// hide it.
		if (searchType == EnumInterface.SearchType.SEARCH_HISTORY) {
			imgHot.setVisibility(View.GONE);// 隐藏热门图标
			viewNothing.setVisibility(View.GONE);// 隐藏无结果视图
			txtHistoryHead.setText("历史搜索");// 显示记录标题
			if (historyMidLst != null && historyMidLst.size() > 0) {
				btnHistoryClear.setVisibility(View.VISIBLE);// 显示按钮
			}
		} else {
			// 否则，关闭清除记录按钮
			btnHistoryClear.setVisibility(View.GONE);
		}

		// The adapter gets its own copy. The loaders clear and refill historyMidLst, not the list
		// the ListView is bound to.
		historyLst.clear();
		historyLst.addAll(historyMidLst);
		// A new adapter is made on each load, carrying the mode the rows came from.
		historyLstAdapter = new SearchHistoryListAdapter(this, historyLst, searchType);
		lvSearchHistory.setAdapter(historyLstAdapter);
	}

	// 设置headerlayout动态关键字
	private void setMatchKeyTitle() {
		if (searchType == EnumInterface.SearchType.SEARCH_MATCHKEY) {
			EnumInterface.SearchType nowType = (EnumInterface.SearchType) txtTypes.getTag();
			// 只处理商品
			if (nowType == EnumInterface.SearchType.SEARCH_PRODUCT) {
				// Example: matchKey "abc" with 3 hits gives "找到3个和“abc”相关的品种"; with shop selected
				// the "搜索结果" title stays.
				txtHistoryHead.setText("找到" + historyMidLst.size() + "个和“" + matchKey + "”相关的品种");
			}
		}
	}

	/* 设置控件事件 */
	private void findByViewId() {

		// Only the retry button gets a listener in code.
		this.mmt_error_retrybtn.setOnClickListener(new RetryLoadDataClick());
	}

	/* 重新加载数据 */
	private final class RetryLoadDataClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				// Retry always reloads the hot list, whichever of hot, history or match loading
				// failed.
				setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lvSearchHistory);
				searchHotsShow();
				break;
			}
		}
	}

	/* 处理加载结果消息 */
	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 2:// 数据大小为零
			// For an empty match result this sets the count title to 0, for example
			// "找到0个和“abc”相关的品种". As below, only a result of the current type is shown.
			if (searchType == (EnumInterface.SearchType) msg.obj) {
				this.setMatchKeyTitle();
				this.setLoadResultNoData(mmt_data_loading, lvSearchHistory);
			}
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:// 装载列表数据

			// The loading and error views give way to the list for any successful load before the
			// type check, so a stale result still ends the loading view but keeps the old rows.
			this.setLoadResultView(mmt_data_loading, lvSearchHistory);
			this.setLoadResultView(mmt_data_error, lvSearchHistory);
			// 类型与当前一致时才加载
			if (searchType == (EnumInterface.SearchType) msg.obj) {
				loadHistoryListAdapter();
			}
			break;
		case 4:// 网络出错
			// Shown for a failure in any mode, without comparing msg.obj to searchType.
			this.setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			break;
		default:
			break;
		}
	}

	/* 历史记录选中 */
	public void historyIemClick(SearchHistory hisItem) {
		// Cleared before submitting, so text changes start no lookup until the box gains focus
		// again.
		isActiveEdit = false;
		searchGo(hisItem.Search_Key);
	}

	/* 清空历史记录 */
	public void clearHistory(View v) {
		// Deletes every saved record, empties the bound list in place and refreshes it, then shows
		// the hot list in its place.
		DBOperate dbOperate = new DBOperate(this);
		dbOperate.deleteAllSearchHistory();
		this.historyLst.clear();
		historyLstAdapter.notifyDataSetChanged();
		searchHotsShow();
	}

	public void setExeInit(boolean exeInit) {
		// Stores the flag and reruns init, which re-registers the box listeners and resets the
		// type to product each time.
		this.exeInit = exeInit;
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Example: results opened from the hot list that come back with result SEARCH_INDEX keep
		// the hot list; coming back from a match or history list, or with any other code, empties
		// and unfocuses the box and reloads hot keys.
		if (requestCode == SEARCH_INDEX && resultCode == SEARCH_INDEX) {
			if (!isExchange) {
				exeInit = false;
			} else {
				exeInit = true;
			}
		} else {
			exeInit = true;
		}

		if (exeInit) {// 重新初始化
			this.txtSearchKey.setFocusable(false);
			this.txtSearchKey.setText(null);
			this.btnHistoryClear.setVisibility(View.GONE);
		}
		LoggerUtil.d("record", "requestCode:" + requestCode + ",resultCode" + resultCode + "," + exeInit);
		this.setExeInit(exeInit);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* 从搜索结果页带回关键字和类别（SearchType 的值），继续编辑并显示匹配 */
	public void editSearchKey(String key, int type) {
		// type is compared with getData() of the current tag; on a mismatch showTypes flips
		// product and shop once.
		if (type != ((EnumInterface.SearchType) txtTypes.getTag()).getData())
			showTypes(null);
		txtSearchKey.setText(key);
		// Set after the text, so a debounced lookup the change may schedule finds the key equal to
		// matchKey and skips it; the click then focuses the box and the focus listener looks
		// matches up once. If the box already has focus, the click does nothing and no lookup
		// runs.
		matchKey = key;
		searchTextClickListener.onClick(txtSearchKey);
	}

	/* 跳转类别 */
	public void goCategory(View v) {
		// Opens categories with the same request code, so coming back follows the same
		// keep-or-reset rule in onActivityResult.
		openForResultActivity(CategoryActivity.class, SEARCH_INDEX);
	}
}
