/*
 * Runs a chat screen with one contact: the history is shown oldest first, typed text is sent as
 * messages, and pushes from that contact are shown as they arrive. Background threads load pages
 * from the local store first and then from the server, send messages and confirm reads. Each
 * result is posted back as a coded message that handleOtherMessage switches on to update the
 * views. The rows live in one list, msgs, which the adapter reads and to which each page is added
 * at the front. A draft of the unsent text is kept per contact across stops.
 */
package com.ralvavo.mmt.im;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.ImChattingAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.ImMessageService;
import com.ralvavo.mmt.common.view.PullDownMoreView;
import com.ralvavo.mmt.personal.LoginActivity;
import com.ralvavo.mmt.pojo.ImContractsEntity;
import com.ralvavo.mmt.pojo.ImMsgEntity;
import com.ralvavo.mmt.pojo.ImMsgHistoryPageData;
import com.ralvavo.mmt.pojo.ImMsgHistorySC;
import com.ralvavo.mmt.pojo.ImMsgReceiveSC;
import com.ralvavo.mmt.pojo.ImMsgSureCS;
import com.ralvavo.mmt.pojo.ImSendMsgCS;
import com.ralvavo.mmt.pojo.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**
 * 聊天Activity
 */
public class ImChattingActivity extends BaseActivity implements InitMethod, ImMessageService.MessageListener, ImChattingAdapter.OnItemClick, TextWatcher
{
    @ViewInject(id = R.id.title_tv, textId = R.string.im_contracts_title)
    private TextView title_tv;
    
    /**
     * Pulling this list down calls refreshListener, which loads the next older page.
     */
    @ViewInject(id = R.id.lv_im_chatting_list, itemClick = "detailItemClick")
    private PullDownMoreView lv; // 设置listView需要分页

    /**
     * The single list the adapter shows, oldest row first; pages are added at the front through
     * prepend, and sent or pushed messages at the end.
     */
    private List<ImMsgEntity> msgs = new ArrayList<ImMsgEntity>();
    
    private ImChattingAdapter adapter;
    
    private ImContractsEntity contactItem;
    
    /**
     * True while an older page is being added to rows already shown, so the handlers skip the
     * full-screen loading and result views and keep the scroll position.
     */
    private boolean loadingMore = false;
    
    /**
     * Count of local pages loaded so far, which is also the zero-based index of the next local
     * page to ask for.
     */
    private int locCurPage = 0; // 当前本地页
    
    private int locRecordCount; // 记录总条数
    
    private int locPageCount; // 总页数
    
    /**
     * Count of server pages loaded so far; the next request asks for page romCurPage + 1.
     */
    private int romCurPage = 0; // 当前服务端页
    
    private int romRecordCount; // 记录总条数
    
    private int romPageCount; // 总页数
    
    /**
     * End of the time window used for the first server page; later server pages reuse it so that
     * all of them page through the same window.
     */
    private Date romEndDate; // 服务端查询截止时间
    
    /**
     * Rows added by the last page, used by loadOrderListAdapter to keep the previously top row in
     * view.
     */
    private int addNewCount; // 记录本次新增条数
    
    private String userIMUID;
    
    /**
     * Whether the last row was visible at the last scroll, so a push scrolls down only if the user
     * was already at the bottom.
     */
    private boolean isBottom = true;
    
    /**
     * Set by a push or a successful send; on leaving, back then marks the conversation as read and
     * confirms to the server.
     */
    private boolean hasReceiveMsg = false;
    
    /**
     * Read-confirmation request carrying the contact's IMUID; sureMsgSuccess replaces it with the
     * server's reply.
     */
    private ImMsgSureCS msgSureSc;
    
    /**
     * The three tags go in Message.obj and are matched with endsWith in handleOtherMessage to tell
     * apart replies that share one code.
     */
    private static final String MSG_PUSH = "push";
    
    private static final String MSG_REQUEST = "message";
    
    private static final String HISTORY_REQUEST = "history";
    
    /**
     * Latest pushed or successfully sent message, returned to the contacts screen by back.
     */
    private ImMsgEntity lastMsg;//接收到最后一条消息

    /**
     * Latest server history reply; the handler reads its ErrorCode after loadData posts the
     * HISTORY_REQUEST tag.
     */
    private ImMsgHistorySC msgSc;//历史消息数据
    
    private ImMsgHistoryPageData msgHisPage;//历史消息页码数据
    
    @ViewInject(id = R.id.mmt_data_loading)
    private RelativeLayout mmt_data_loading;

    @ViewInject(id = R.id.mmt_data_error)
    private RelativeLayout mmt_data_error;

    @ViewInject(id = R.id.mmt_data_server_error)
    private RelativeLayout mmt_data_server_error;

    @ViewInject(id = R.id.no_history)
    private TextView no_order;
    
    private Button mmt_error_retrybtn;
    
    @ViewInject(id = R.id.edtContent)
    private EditText edtContent;
    
    @ViewInject(id = R.id.btnSend)
    private Button btnSend;
    
    @ViewInject(id = R.id.layoutEdit)
    private LinearLayout layoutEdit;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.im_chatting);
        
        Intent intent = getIntent();
        if(intent != null)
        {
            contactItem = intent.getParcelableExtra("item");
            if(contactItem != null)
            {
                // The title names the shop when one is set, else the display name.
                title_tv.setText(String.format("正在和%s对话", TextUtils.isEmpty(contactItem.ShopName) ? contactItem.DispalayName : contactItem.ShopName));
                
                // Built only when the intent carries a contact, so the read confirmation always
                // names this contact as the sender.
                msgSureSc = new ImMsgSureCS();
                msgSureSc.SenderIMUID = contactItem.IMUID;
            }
        }
        
        findByViewId();
        
        initEditMsg();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // The live text is also saved for recreation; onRestoreInstanceState runs after onCreate,
        // so this text replaces the stored draft that initEditMsg put in.
        if(outState != null)
        {
            outState.putString("content", edtContent.getText().toString());
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
            
        if(savedInstanceState != null)
        {
            edtContent.setText(savedInstanceState.getString("content"));
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        UserData userData = StoreViewDatas.getUserData(this);
        if(userData != null)
        {
            userIMUID = userData.IMUID;
        }
        
        // Reloads only if nothing is shown yet, so a return from another screen keeps the loaded
        // pages and scroll position.
        if(msgHisPage == null || msgs == null || msgs.size() <= 0)
        {
            loadLocData();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
        // A new intent starts paging again from the first local page with an empty list.
        resetParams();
        
        if(msgs != null && msgs.size() > 0)
        {
            msgs.clear();
            adapter.notifyDataSetChanged();
        }
        
        loadLocData();
    }
    
    private void initEditMsg()
    {
        // The draft is stored under the contact's IMUID, so each conversation keeps its own unsent
        // text.
        SharedPreferences share = getSharedPreferences("ImChattingActivity",this.MODE_PRIVATE);
        String msg = share.getString(contactItem.IMUID, "");
        edtContent.setText(msg);
        edtContent.setSelection(msg.length());
    }
    
    private void saveEditMsg()
    {
        SharedPreferences share = getSharedPreferences("ImChattingActivity",this.MODE_PRIVATE);
        SharedPreferences.Editor shareEdit = share.edit();
        shareEdit.putString(contactItem.IMUID, edtContent.getText().toString());
        // commit writes at once, before the activity stops.
        shareEdit.commit();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {   
    }
    
    @Override
    public void afterTextChanged(Editable s)
    {
        // Pattern.matches needs the whole text to match, and \s* covers any run of whitespace, so
        // Send is disabled for text such as "  \n" and enabled for " a".
        if(s != null && (TextUtils.isEmpty(s) || Pattern.matches("\\s*|\t|\r|\n", s)) )
        {
            btnSend.setEnabled(false);
        }
        else
        {
            btnSend.setEnabled(true);
        }
    }
    
    private void findByViewId()
    {
        // The activity itself is the TextWatcher that enables and disables Send.
        edtContent.addTextChangedListener(this);
        
        mmt_error_retrybtn = (Button) findViewById(R.id.mmt_error_retrybtn);

        mmt_error_retrybtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retry drops all paging state, so loading starts over from the first local page.
                resetParams();
                setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lv);
                loadLocData();
            }
        });

        lv.setonRefreshListener(refreshListener);
        
        lv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // 上拉加载中不更新位置
                if (lv.state != 2)
                {
                    lv.firstItemIndex = firstVisibleItem;
                    // Example: rows 10 to 19 visible out of 20 gives 10 + 10 == 20, so the list
                    // counts as at the bottom.
                    isBottom = firstVisibleItem + visibleItemCount == totalItemCount;
                }
            }
        });
    }

    /**
     * 加载本地消息列表
     */
    private void loadLocData()
    {
        // 显示加载中
        if (!loadingMore)
        {
            // The full loading view is shown only for the first load, not for older pages.
            setLoadLoadingView(mmt_data_loading, lv);
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Without the user's IMUID the local store can't be queried, so the failure code
                // hides the edit bar.
                if(TextUtils.isEmpty(userIMUID))
                {
                    onNext(MUICode.FLAG_UI_SUC_HASDATA_LOC_FAIL);
                    return;
                }
                
                // 获取本地消息列表
                msgHisPage = operater.getMsgHistoryList(contactItem.IMUID, userIMUID, locCurPage);

                // An empty local page posts FLAG_UI_SUC_NODATA_LOC, whose handler calls loadData
                // to try the server instead.
                if (msgHisPage == null || msgHisPage.DataList == null || msgHisPage.DataList.size() <= 0)
                {
                    // 本地无数据，改为请求服务端
                    onNext(MUICode.FLAG_UI_SUC_NODATA_LOC);
                    return;
                }

                // Advanced before the rows are added, so a pull started after this asks for the
                // next page.
                locCurPage++;
                
                // Reversed to oldest first so that adding the page at the front keeps msgs in time
                // order.
                Collections.reverse(msgHisPage.DataList);
                locRecordCount = msgHisPage.DataCount;
                // Page count derived from the total row count; refreshListener compares it with
                // locCurPage to decide whether more local pages remain.
                locPageCount = Utils.getPageCount(locRecordCount);

                addNewCount = msgHisPage.DataList.size();
                prepend(msgHisPage.DataList);
                
                onNext(MUICode.FLAG_UI_SUC_HASDATA_LOC);
                
                // Read confirmation is sent only on the first load and only if the contact had
                // unread messages.
                if(!loadingMore && contactItem.NotReadMessageCount > 0)
                {
                    sureMsgSuccess();
                }
            }
        }).start();
    }

    /**
     * 加载已登录用户服务端的消息数据
     */
    private void loadData()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Date endDate = null;
                    
                    // The first server page ends at the oldest shown message if there is one, else
                    // at the current time.
                    if(romCurPage > 0)
                    {
                        // Later pages page through the window of the first server page.
                        endDate = (Date) romEndDate.clone();
                    }
                    else if(msgs != null && msgs.size() > 0)
                    {
                        // msgs.get(0) is the oldest row, so the server is asked for what comes
                        // before the local history.
                        endDate = Utils.getServerTime(msgs.get(0).SendTime);
                    }
                    else
                    {
                        endDate = new Date();
                    }
                    
                    // 查询截止时间往前一个月的消息
                    romEndDate = (Date) endDate.clone();
                    // Example: an end of 10 May gives a window from 10 April to 10 May; in
                    // January, month minus one wraps to December of the year before.
                    String endTime = Utils.requestDateFormat.format(endDate);
                    endDate.setMonth(endDate.getMonth()-1);
                    String startTime = Utils.requestDateFormat.format(endDate);
                    
                    // Server pages are one-based, hence romCurPage + 1.
                    msgSc = dataReq.getImMsgHistory(contactItem.IMUID, romCurPage + 1, startTime, endTime);

                    if (msgSc.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA)
                    {
                        if (msgSc != null && msgSc.Data.MessagePageData.DataList != null)
                        {
                            // An empty list still posts the history tag, so the list and edit bar
                            // are shown even when the server has nothing.
                            if(msgSc.Data.MessagePageData.DataList.size() > 0)
                            {
                                romCurPage++;
                                
                                Collections.reverse(msgSc.Data.MessagePageData.DataList);
                                romRecordCount = msgSc.Data.MessagePageData.DataCount;
                                romPageCount = Utils.getPageCount(romRecordCount);
                                addNewCount = msgSc.Data.MessagePageData.DataList.size();
                                prepend(msgSc.Data.MessagePageData.DataList);
                            }
                            
                            // Posted after prepend, so the rows are in msgs before the handler
                            // binds the adapter.
                            onNext(MUICode.FLAG_UI_SUC_HASDATA, HISTORY_REQUEST);
                            
                            if(!loadingMore && contactItem.NotReadMessageCount > 0)
                            {
                                sureMsgSuccess();
                            }
                        }
                        else
                        {
                            onNext(MUICode.FLAG_UI_SUC_HASDATA, HISTORY_REQUEST);
                        }
                    }
                    else if(msgSc.ErrorCode == MUICode.CONTACT_NOT_CONTACTS)
                    {
                        // Handled as its own case, which resets paging and shows the empty chat
                        // with the edit bar.
                        onNext(MUICode.CONTACT_NOT_CONTACTS,HISTORY_REQUEST);
                    }
                    else
                    {
                        // Other server errors still post the history tag; the handler then reads
                        // msgSc.ErrorCode to pick the toast or the login redirect.
                        onNext(MUICode.FLAG_UI_SUC_HASDATA,HISTORY_REQUEST);
                    }
                }
                catch (Exception e)
                {
                    // Any failure in the request or in reading the reply ends here.
                    onError();
                }
            }
        }).start();
    }

    /**
     * The rows change on the UI thread, before the reply that shows them is handled: a layout
     * between the change and its notification would stop the list.
     */
    private void prepend(final List<ImMsgEntity> page)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Index 0 puts the older page before the rows already shown.
                msgs.addAll(0, page);
            }
        });
    }

    /**
     * 重置查询参数
     */
    private void resetParams()
    {
        // Only the counters are reset; msgs and the adapter are left to the caller.
        loadingMore = false;
        locCurPage = 0; // 当前页
        locRecordCount = 0; // 记录总条数
        locPageCount = 0; // 总页数
        romCurPage = 0; // 当前页
        romRecordCount = 0; // 记录总条数
        romPageCount = 0; // 总页数
    }

    private void sureMsgSuccess()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Failures are ignored; the reply replaces the request object for later calls.
                    msgSureSc = dataReq.sureMsg(msgSureSc);
                }
                catch(Exception e){}
            }
        }).start();
    }
    
    @Override
    public void sendMessage(ImMsgReceiveSC msg)
    {
        // Called by the message service with a batch of pushes; only those sent by this contact
        // are posted to the handler.
        if (msg != null && msg.Data.RespondDataList.size() > 0)
        {
            for (ImSendMsgCS item : msg.Data.RespondDataList)
            {
                if (item.Data != null && contactItem != null && item.Data.Message != null && item.Data.Message.SenderIMUID.equals(contactItem.IMUID))
                {
                    android.os.Message message = new android.os.Message();
                    // The push's ErrorCode becomes what, so handleOtherMessage appends the message
                    // only for FLAG_UI_SUC_HASDATA.
                    message.what = msg.ErrorCode;
                    message.obj = MSG_PUSH;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("msg", item.Data.Message);
                    message.setData(bundle);
                    sendMessage(message);
                }
            }
        }
    }

    /**
     * Adapter callback used to resend a row: the row goes back to sending and the same entity goes
     * through send again.
     */
    @Override
    public void itemClick(ImMsgEntity item)
    {
        item.State = MUICode.MESSAGE_SENDING;
        
        send(item);
        
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();

        // Listening only between onStart and onStop, so pushes reach this screen only while it is
        // visible.
        if (ImMessageService.getInstance() != null)
        {
            ImMessageService.getInstance().addMessageListener(this);
        }
    }

    @Override
    protected void onStop()
    {
        // The draft is saved before the listener is removed, on every stop.
        saveEditMsg();
        
        if (ImMessageService.getInstance() != null)
        {
            ImMessageService.getInstance().removeMessageListener(this);
        }
        
        super.onStop();
    }
    
    @Override
    public void back(View v)
    {
        if (ImMessageService.getInstance() != null)
        {
            ImMessageService.getInstance().removeMessageListener(this);
        }
        
        // Marks this conversation as received in the local store and confirms to the server, only
        // if a message came or went while open.
        if(hasReceiveMsg)
        {
            UserData user = StoreViewDatas.getUserData(this);
            if(user != null)
            {
                operater.updateMessage(user.IMUID,contactItem.IMUID, EnumInterface.MessageStatusType.RECIVE_SEND);
            }
            
            sureMsgSuccess();
        }
        
        Bundle bundle = new Bundle();
        bundle.putParcelable("lastMsg", lastMsg);
        
        // lastMsg may be null when nothing was received or sent; the contacts screen gets it under
        // the key "lastMsg".
        this.setResultToActivity(ImContractsActivity.REQUEST_CHATTING, bundle);
    }
    
    @Override
    protected void handleOtherMessage(android.os.Message msg)
    {
        switch (msg.what)
        {
            // A local page is ready: the first load shows the list and edit bar, and every load
            // rebinds the adapter.
            case MUICode.FLAG_UI_SUC_HASDATA_LOC:
                if (!loadingMore)
                {
                    setLoadResultView(mmt_data_loading, lv);
                    layoutEdit.setVisibility(View.VISIBLE);
                }

                loadOrderListAdapter();
                lv.onRefreshComplete();
                break;
            case MUICode.FLAG_UI_SUC_NODATA_LOC:
                // No local rows remain, so the same request goes on to the server.
                loadData();
                lv.onRefreshComplete();
                break;
            case MUICode.FLAG_UI_SUC_HASDATA:
                // The obj tag tells apart a history page, the result of a send and a push, since
                // all three use FLAG_UI_SUC_HASDATA.
                if (msg.obj != null && msg.obj.toString().endsWith(HISTORY_REQUEST))
                {
                    setLoadResultView(mmt_data_loading, lv);
                    layoutEdit.setVisibility(View.VISIBLE);
                    
                    // msgSc holds the reply that loadData stored before posting this tag.
                    if (msgSc.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA)
                    {
                        loadOrderListAdapter();
                    }
                    else if (msgSc != null && msgSc.ErrorCode == MUICode.DATA_NO_LOGIN)
                    {
                        ToastUtil.showToast(this, msgSc.ErrorMessage);
                        redirectUserState();
                    }
                    else if (msgSc != null )
                    {
                        ToastUtil.showToast(this, msgSc.ErrorMessage);
                    }
                    else if (detectionUserState())
                    {
                        ToastUtil.showToast(this, R.string.request_error);
                    }
                    lv.onRefreshComplete();
                }
                else if (msg.obj != null && msg.obj.toString().endsWith(MSG_REQUEST))
                {
                    // Reply to send: the entity in msgs has already had its state and send time
                    // set on the background thread, so a refresh shows them.
                    if(msg.getData() != null)
                    {
                        ImSendMsgCS msgCS = msg.getData().getParcelable("msg");
                        
                        // A reply that says the user isn't logged in sends them to the login flow,
                        // but the list is refreshed anyway.
                        if(msgCS != null && msgCS.ErrorCode == MUICode.DATA_NO_LOGIN)
                        {
                            ToastUtil.showToast(this, msgCS.ErrorMessage);
                            redirectUserState();
                        }
                        
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            lv.setSelection(msgs.size());
                        }
                    }
                }
                else if (msg.obj != null && msg.obj.toString().endsWith(MSG_PUSH))
                {
                    Bundle bundle = msg.getData();
                    // Only pushes whose ErrorCode was FLAG_UI_SUC_HASDATA carry a message to show.
                    if(msg.what  == MUICode.FLAG_UI_SUC_HASDATA && bundle != null)
                    {
                        hasReceiveMsg = true;
                        
                        ImMsgEntity m =  bundle.getParcelable("msg");
                        if(m != null)
                        {
                            lastMsg = m;
                            // Reverse, insert at 0 and reverse again appends at the end: [a, b]
                            // becomes [b, a], then [m, b, a], then [a, b, m].
                            Collections.reverse(msgs);
                            msgs.add(0,m);
                            Collections.reverse(msgs);

                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                if(isBottom)
                                {
                                    lv.setSelection(msgs.size());
                                }
                            }
                        }
                    }
                    else if(msg.what == MUICode.DATA_NO_LOGIN)
                    {
                        ToastUtil.showToast(this, msgSc.ErrorMessage);
                        redirectUserState();
                    }
                }
                break;
            case MUICode.CONTACT_NOT_CONTACTS:
                // Paging is reset, and the list shows whatever rows msgs already holds.
                resetParams();
                setLoadResultView(mmt_data_loading, lv);
                layoutEdit.setVisibility(View.VISIBLE);
                loadOrderListAdapter();
                lv.onRefreshComplete();
                break;
            // Only the edit bar is hidden, since there is no user to send as.
            case MUICode.FLAG_UI_SUC_HASDATA_LOC_FAIL:
                if (!loadingMore)
                {
                    layoutEdit.setVisibility(View.GONE);
                }
                
                lv.onRefreshComplete();
                break;
            // Shows the no-data view and the no-history text, and hides the edit bar on the first
            // load.
            case 2:
                if (!loadingMore)
                {
                    setLoadResultNoData(mmt_data_loading, lv);
                    layoutEdit.setVisibility(View.GONE);
                }
                no_order.setVisibility(View.VISIBLE);
                lv.onRefreshComplete();
                break;
            // Shows the network-error view, whose retry button restarts loading, and hides the
            // edit bar on the first load.
            case 4:
                if (!loadingMore)
                {
                    setLoadNetErrorView(mmt_data_error, mmt_data_loading);
                    layoutEdit.setVisibility(View.GONE);
                }
                lv.onRefreshComplete();
                break;
        }
    }

    private void loadOrderListAdapter()
    {
        // The adapter is made once over msgs, so later pages only need a rebind.
        if (adapter == null)
        {
            adapter = new ImChattingAdapter(this, msgs, contactItem.IMUID,this);
        }

        // Rebinding resets the scroll, so the selection below sets the position again.
        lv.setAdapter(adapter);

        if (!loadingMore)
        {
            // After the first load the conversation is marked as received locally, only if a local
            // page was read and the user is known.
            if(msgHisPage != null && contactItem != null && !TextUtils.isEmpty(userIMUID))
            {
                operater.updateMessage(userIMUID,contactItem.IMUID,EnumInterface.MessageStatusType.RECIVE_SEND);
            }
            // The first load scrolls to the newest row at the end.
            lv.setSelection(msgs.size());
        }
        else
        {
            // After an older page, the row that was on top now sits at index addNewCount, so 20
            // new rows keep the old top row at 20.
            lv.setSelection(addNewCount);
        }
    }

    private PullDownMoreView.OnRefreshListener refreshListener = new PullDownMoreView.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // Runs only in state 2, the same state in which onScroll stops tracking the position.
            if(lv.state == 2)
            {
                // Local pages are used up first, then server pages, then one first server request
                // once local paging has ended.
                if(locCurPage < locPageCount)
                {
                    loadingMore = true;
                    loadLocData();
                }
                else if(romCurPage < romPageCount)
                {
                    loadingMore = true;
                    loadData();
                }
                else if(locCurPage == locPageCount && romCurPage == 0)
                {
                    // If nothing is shown yet, the server load is treated as a first load, with
                    // the full loading and result views.
                    loadingMore = msgs.size() > 0;
                    loadData();
                }
                else
                {
                    // Nothing older remains anywhere, so the pull indicator is simply closed.
                    lv.onRefreshComplete();
                }
            }
        }
    };

    public void sendMsg(View v)
    {
        final String content = edtContent.getText().toString();
        UserData user = StoreViewDatas.getUserData(this);
        // Empty text, a missing user or an unactivated user all toast the activation failure and
        // open the login screen.
        if(TextUtils.isEmpty(content) || user == null || !user.activate)
        {
            ToastUtil.showToast(this, R.string.user_activate_fail);
            openActivity(LoginActivity.class);
            return;
        }
        
        ImMsgEntity msg = new ImMsgEntity();
        // A random GUID identifies the row locally until the server reply replaces it by this same
        // id.
        msg.MessageGuid = UUID.randomUUID().toString();
        msg.SenderIMUID = user.IMUID;
        msg.SenderIsOpenShop = false;
        msg.SenderName = "";
        msg.SenderShopName = "";
        msg.Message = content;
        msg.ReceiverIMUID = contactItem.IMUID;
        msg.ReceiverIsOpenShop = contactItem.IsOpenShop;
        msg.ReceiverName = contactItem.DispalayName == null ? "" : contactItem.DispalayName;
        msg.ReceiverShopName = contactItem.ShopName == null ? "" : contactItem.ShopName;
        msg.SendTime = "";
        // MESSAGE_SENDING is the pending state; send sets MESSAGE_SEND_FAIL if the request fails,
        // and itemClick resets to MESSAGE_SENDING for a resend.
        msg.State = MUICode.MESSAGE_SENDING;
        
        // The message is stored before it is sent; if the insert fails, nothing is shown or sent.
        long effect = operater.insertMessage(msg);
        if(effect <= 0)
        {
            ToastUtil.showToast(this, R.string.im_send_database_error);
            return;
        }
        
        // Appends at the end, as for a push.
        Collections.reverse(msgs);
        msgs.add(0,msg);
        Collections.reverse(msgs);
        
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
            lv.setSelection(msgs.size());
        }
        
        send(msg);
        
        // Clearing the input runs afterTextChanged, which disables Send again.
        edtContent.setText("");
    }
    
    /**
     * Sends on a background thread, updates the entity and its stored row, and always posts one
     * FLAG_UI_SUC_HASDATA with the MSG_REQUEST tag.
     */
    private void send(final ImMsgEntity msg)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                android.os.Message message = new android.os.Message();
                Bundle bundle = new Bundle();
                
                ImSendMsgCS msgCS = new ImSendMsgCS();
                // The request carries the local GUID as MsgId, which links the server's reply to
                // the stored row.
                msgCS.ReceivePersonIMUID = contactItem.IMUID;
                msgCS.Message = msg.Message;
                msgCS.MsgId = msg.MessageGuid;
                
                try
                {
                    msgCS = dataReq.sendMsg(msgCS);
                    if (msgCS.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA)
                    {
                        // The stored row found by the local GUID is overwritten with the server's
                        // version of the message.
                        operater.updateMessage(msg.MessageGuid, msgCS.Data.Message);//更新为服务器消息
                        
                        hasReceiveMsg = true;

                        lastMsg = msgCS.Data.Message;
                        
                        // The shown entity takes the server's state and send time, so the next
                        // refresh shows the message as sent.
                        msg.State = msgCS.Data.Message.State;
                        msg.SendTime = msgCS.Data.Message.SendTime;
                        message.what = MUICode.FLAG_UI_SUC_HASDATA;
                        bundle.putParcelable("msg", msgCS);
                        message.obj = MSG_REQUEST;
                    }
                    else
                    {
                        // A reply with an error code marks the message as failed, so the adapter
                        // can offer a resend through itemClick.
                        msg.State = MUICode.MESSAGE_SEND_FAIL;
                        operater.updateMessage(msg.MessageGuid, msg);//更新状态为发送失败
                        
                        message.what = MUICode.FLAG_UI_SUC_HASDATA;
                        bundle.putParcelable("msg", msgCS);
                        message.obj = MSG_REQUEST;
                    }
                }
                catch (Exception e)
                {
                    // An exception marks the message as failed too; the bundle then holds the
                    // request or the last reply.
                    msg.State = MUICode.MESSAGE_SEND_FAIL;
                    operater.updateMessage(msg.MessageGuid, msg);//更新状态为发送失败
                    
                    message.what = MUICode.FLAG_UI_SUC_HASDATA;
                    bundle.putParcelable("msg", msgCS);
                    message.obj = MSG_REQUEST;
                }
                finally
                {
                    // Posting in finally means the handler refreshes the list after every attempt,
                    // whether it worked or not.
                    message.setData(bundle);
                    sendMessage(message);
                }
            }
        }).start();
    }
    
    public void detailItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back runs the same exit path as the title bar's back, which returns lastMsg, before the
        // normal key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
