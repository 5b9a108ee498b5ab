/*
 * Lets the user type a herb variety name, looks up matching names on the server after a pause in
 * typing, and returns the chosen name and its id to the caller. Each text change cancels and
 * reposts one delayed Runnable, so only the text present when the delay expires is searched. The
 * search runs on a worker thread, then refills historyMidLst on the main thread and passes a code
 * to onNext; handleOtherMessage turns codes 2, FLAG_UI_SUC_HASDATA and 4 into the no-data, list
 * and network-error views. The list adapter is created on the first successful result over
 * historyMidLst itself, so later searches only need to notify it.
 */
package com.ralvavo.mmt.commodity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.SearchHistoryListAdapter;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.McodePromptSC;
import com.ralvavo.mmt.pojo.SearchHistory;
import com.ralvavo.mmt.pojo.ShopMCode;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 添加中药品种名称
 */
public class HerbsVarietyActivity extends BaseActivity implements InitMethod, TextWatcher
{
    /**
     * Shown for an empty result and hidden again when a new search starts.
     */
    @ViewInject(id = R.id.no_search)
    private TextView no_search;
    @ViewInject(id = R.id.mmt_data_error)
    private RelativeLayout mmt_data_error;    
    @ViewInject(id = R.id.mmt_data_loading)
    private RelativeLayout mmt_data_loading;    
    @ViewInject(id = R.id.mmt_data_server_error)
    private RelativeLayout mmt_data_server_error;
    @ViewInject(click = "retryLoadDataClick", id = R.id.mmt_error_retrybtn)
    private Button mmt_error_retrybtn;
    
    @ViewInject(id = R.id.title_tv, textId = R.string.herbs_variety)
    private TextView title_tv;
    @ViewInject(id = R.id.et_herbs_variety)
    private EditText et_herbs_variety;
    
    @ViewInject(id = R.id.lv_herbs_variety)
    private ListView lv;
    
    /**
     * Starts hidden and is shown only while the search box has text; clicking it clears the box.
     */
    @ViewInject(click = "onClick", id = R.id.layout4, visibility = View.GONE)
    private LinearLayout layout4;
    
    private SearchHistoryListAdapter searchHistoryListAdapter;
    /**
     * Backing list of the result adapter; after the adapter exists it is only cleared and
     * refilled, never replaced, until onDestroy sets it to null.
     */
    private List<SearchHistory> historyMidLst;
    /**
     * Created with the activity on the main thread, so the delayed search and the posted result
     * update both run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Last non-empty text seen by onTextChanged; a change that leaves the text equal to it does
     * not restart the delay.
     */
    private String saveKey;
    /**
     * Result code used when handing the chosen name back.
     */
    private static final int OBTAIN_HERBS = 4;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commondity_herbs_variety_activity);
        findViewById();
        init();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            // The restored text goes back through onTextChanged, and since saveKey starts null in
            // the new instance, restoring a non-empty text schedules a fresh search.
            outState.putString("search", et_herbs_variety.getText().toString());
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            et_herbs_variety.setText(savedInstanceState.getString("search"));
        }
    }
    
    private void findViewById()
    {
        // Two watchers are attached: the activity itself schedules searches, and the anonymous one
        // shows or hides layout4 as the box fills or empties.
        et_herbs_variety.addTextChangedListener(this);
        et_herbs_variety.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (!TextUtils.isEmpty(s.toString()))
                {
                    layout4.setVisibility(View.VISIBLE);
                }
                else
                {
                    layout4.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }
    
    @Override
    public void init()
    {
        // The list exists before any search can fill it; the adapter is built later from this same
        // object.
        historyMidLst = new ArrayList<SearchHistory>();
    }
    
    @Override
    protected void handleOtherMessage(Message msg)
    {
        switch (msg.what)
        {
            case 2:
                setLoadResultNoData(mmt_data_loading, lv);
                no_search.setVisibility(View.VISIBLE);
                break;
            case MUICode.FLAG_UI_SUC_HASDATA:
                setLoadResultView(mmt_data_loading, lv);
                loadListAdapter();
                break;
            case 4:
                setLoadNetErrorView(mmt_data_error, mmt_data_loading);
                break;
        }
    }
    
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.layout4:
                // Clearing the text also cancels any pending search through onTextChanged and
                // hides layout4 through the other watcher.
                et_herbs_variety.setText("");
                break;
        }
    }
    
    /**
     * 搜索
     * 
     * @param keyStr
     */
    private void searchMcodePrompt(final String keyStr)
    {
        setLoadLoadingView(mmt_data_loading, lv);
        // Hides the no-results text left by an earlier empty search before the new request starts.
        no_search.setVisibility(View.GONE);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null result or any missing level down to DataList leaves the result list
                    // empty, which ends in the no-data view.
                    McodePromptSC promptResult = dataReq.mcodePrompt(keyStr);
                    // Results are collected here and later replace the list in place on the UI
                    // thread, because the adapter keeps a reference to this same list object.
                    final List<SearchHistory> results = new ArrayList<SearchHistory>();
                    if (promptResult != null
                            && promptResult.Data != null
                            && promptResult.Data.McodexPromptResult != null
                            && promptResult.Data.McodexPromptResult.DataList != null
                            && promptResult.Data.McodexPromptResult.DataList.size() > 0)
                    {
                        for (ShopMCode element : promptResult.Data.McodexPromptResult.DataList)
                        {
                            SearchHistory searchHis = new SearchHistory();
                            // Each match maps MName to Search_Key and Mbid to ID, the two fields
                            // detailIemClick later hands back.
                            searchHis.Search_Key = element.MName;
                            searchHis.ID = element.Mbid;
                            results.add(searchHis);
                        }
                    }
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // historyMidLst is null once onDestroy has run, so a reply arriving
                            // after the screen closed is dropped here.
                            if (historyMidLst == null)
                            {
                                return;
                            }
                            historyMidLst.clear();
                            historyMidLst.addAll(results);
                            if (searchHistoryListAdapter != null)
                            {
                                searchHistoryListAdapter.notifyDataSetChanged();
                            }
                            // No usable results sends message 2, which is the no-data view. Any
                            // results send FLAG_UI_SUC_HASDATA.
                            if (historyMidLst.size() == 0)
                            {
                                onNext(2);
                            }
                            else
                            {
                                onNext(MUICode.FLAG_UI_SUC_HASDATA);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    // A failed request leaves the shown list as it was and reports through
                    // onError.
                    onError();
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Called only for FLAG_UI_SUC_HASDATA, so the first non-empty result is what creates and binds
     * the adapter; until then the notify in the posted update is skipped, and later calls only
     * notify again.
     */
    private void loadListAdapter()
    {
        if (historyMidLst != null && historyMidLst.size() == 0)
        {
            no_search.setVisibility(View.VISIBLE);
        }
        if (searchHistoryListAdapter == null)
        {
            searchHistoryListAdapter = new SearchHistoryListAdapter(HerbsVarietyActivity.this, historyMidLst, null);
            lv.setAdapter(searchHistoryListAdapter);
        }
        else
        {
            searchHistoryListAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void afterTextChanged(Editable edt)
    {
        
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        
    }
    
    /**
     * Debounces typing: each new non-empty text removes the pending search and reposts it after
     * Constants.SEARCH_DELAY_TIME, so typing a, ab, abc quickly yields one search. Empty text only
     * cancels the pending search and leaves saveKey unchanged, so typing that same earlier text
     * again after clearing schedules nothing.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        try
        {
            if (s.toString().length() > 0)
            {
                if (!s.toString().equals(saveKey))
                {
                    mHandler.removeCallbacks(r);
                    mHandler.postDelayed(r, Constants.SEARCH_DELAY_TIME);
                }
                saveKey = s.toString();
            }
            else
            {
                mHandler.removeCallbacks(r);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The key is read when the delay expires, not when the change happened, and is trimmed, so a
     * box holding only spaces is searched with an empty key.
     */
    private Runnable r = new Runnable()
    {
        @Override
        public void run()
        {
            searchMcodePrompt(et_herbs_variety.getText().toString().trim());
        }
    };
    
    /**
     * 网络请求失败时点击重试按钮重新发送请求，获取数据
     */
    public void retryLoadDataClick(View v)
    {
        setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lv);
        // Retries with the text now in the box rather than the text of the failed request.
        searchMcodePrompt(et_herbs_variety.getText().toString().trim());
    }
    
    /**
     * Returns the entry's ID as mMbid and its Search_Key as mName with result code OBTAIN_HERBS; a
     * null entry does nothing.
     */
    public void detailIemClick(SearchHistory entity)
    {
        if (entity != null)
        {
            Bundle pBundle = new Bundle();
            pBundle.putInt("mMbid", entity.ID);
            pBundle.putString("mName", entity.Search_Key);
            setResultToActivity(OBTAIN_HERBS, pBundle);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        if (historyMidLst != null && historyMidLst.size() > 0)
        {
            historyMidLst.clear();
            historyMidLst = null;
        }
        else
        {
            historyMidLst = null;
        }
        searchHistoryListAdapter = null;
        recycleGC();
        super.onDestroy();
    }
}
