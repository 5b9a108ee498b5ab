/*
 * Lets a buyer rate each item of an order and submit the ratings. The item list arrives as the
 * "orderDetailItemList" intent extra and is shown through BuyerCommentAdapter. A footer under the
 * list holds two rating bars and the submit button. A click on that button checks every entry the
 * adapter returns and both bars, then builds a BuyerEvaluationCS and sends it from a worker
 * thread. The worker stores the reply in commonEntity and calls onNext, and handleOtherMessage
 * reads that reply on the UI thread to report success, send the user to log in, or show the error.
 */
package com.ralvavo.mmt.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.BuyerCommentAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.BuyerEvaluationCS;
import com.ralvavo.mmt.pojo.BuyerEvaluationList;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.OrderDetailItem;

import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**
 * @Description:买家评论界面
 */
public class BuyerCommentActivity extends BaseActivity implements InitMethod,
		View.OnClickListener {

	// 返回给上一个界面的结果码
	private static final int BUYER_COMMENT_RES = 506;

	@ViewInject(textId = R.string.comment_title, id = R.id.title_tv)
	private TextView title_tv;
	@ViewInject(id = R.id.lv_buyer_comment)
	private ListView lv_buyer_comment;
	/**
	 * Request body, built only in onClick and read by the worker thread started in
	 * buyerEvaluation.
	 */
	private BuyerEvaluationCS buyerEvaluation;
	private List<BuyerEvaluationList> buyerEvaluationLists;
	private List<OrderDetailItem> orderDetailItemList;
	private CommonEntity commonEntity;
	private BuyerCommentAdapter adapter;
	private View footView;
	private RatingBar rb_as_shipments_speed;
	private RatingBar rb_as_des_fit;
	private boolean flag;// 用户是否提交评论：true 提交评论 false 无评论

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buyer_comment_activity);
		init();
	}

	@Override
	public void init() {
		// The footer, submit button and adapter are set up only when this list is non-empty. With
		// a null or empty extra the screen shows an empty list and nothing can be submitted.
		orderDetailItemList = (List<OrderDetailItem>) getIntent()
				.getSerializableExtra("orderDetailItemList");
		if (orderDetailItemList != null && orderDetailItemList.size() > 0) {

			footView = getLayoutInflater().inflate(
					R.layout.buyer_comment_footer, null, false);
			rb_as_shipments_speed = (RatingBar) footView
					.findViewById(R.id.rb_as_shipments_speed);
			rb_as_des_fit = (RatingBar) footView.findViewById(R.id.rb_as_des_fit);
			lv_buyer_comment.addFooterView(footView);

			// The submit button exists only inside this footer, so onClick can only run after
			// adapter has been assigned below.
			footView.findViewById(R.id.bt_comment)
					.setOnClickListener(this);

			adapter = new BuyerCommentAdapter(this, orderDetailItemList);
			lv_buyer_comment.setAdapter(adapter);
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 4:
			ToastUtil.showToast(this, R.string.connect_time_out);
			break;
		// Success, a login-required code and any other server error each give a different toast. A
		// null commonEntity means no reply was stored, and the request_error toast then shows only
		// when detectionUserState returns true.
		case MUICode.FLAG_UI_SUC_HASDATA:
			if (commonEntity != null
					&& commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				ToastUtil.showToast(BuyerCommentActivity.this, "评价成功!");
				Bundle bundle = new Bundle();
				bundle.putBoolean("hasComment", true);
				// Returns result code 506 with hasComment=true so the caller can tell the order
				// was rated.
				setResultToActivity(BUYER_COMMENT_RES, bundle);
			} else if (commonEntity != null
					&& commonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
				ToastUtil.showToast(this, commonEntity.ErrorMessage);
				// Uses request code 107, which onActivityResult matches when the login screen
				// returns.
				redirectUserStateForResult(107);
			} else if (commonEntity != null) {
				ToastUtil.showToast(BuyerCommentActivity.this,
						commonEntity.ErrorMessage);
			} else {
				if (detectionUserState()) {
					ToastUtil.showToast(this, R.string.request_error);
				}
			}
			break;
		}

		// Runs for every message, so the loading dialog opened in buyerEvaluation is closed
		// whatever the outcome.
		optDailogDismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// Back from the login screen: if the user still isn't logged in, this screen closes;
		// otherwise forwardOrderActivity is called.
		if (requestCode == 107
				&& resultCode == 107) {
			if (!getLoginState()) {
				finish();
				return;
			}
			forwardOrderActivity();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void buyerEvaluation() {
		// The dialog stays up until handleOtherMessage dismisses it.
		optDailogShow(getString(R.string.opt_loading), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The call runs on a worker thread. The response is kept in commonEntity and
					// read back in handleOtherMessage when message MUICode.FLAG_UI_SUC_HASDATA arrives.
					commonEntity = dataReq.buyerEvaluation(buyerEvaluation);
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					onError();
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bt_comment:// 提交评论
			// Reset on every click. It ends up true only when the list is non-empty and every
			// entry passes both checks, because the loop returns on the first bad entry. A null or
			// empty list leaves it false, so nothing is sent and no toast is shown.
			flag = false;
			buyerEvaluationLists = adapter.getBuyerEvaluationLists();
			if (buyerEvaluationLists != null && buyerEvaluationLists.size() > 0) {
				for (BuyerEvaluationList e : buyerEvaluationLists) {
					// -1 means no evaluation kind was picked for that item.
					if (e.EvaluationKind == -1) {
						ToastUtil.showToast(BuyerCommentActivity.this,
								getString(R.string.pls_evaluation_kind));
						return;
					}
					if (!Utils.isCheck(e.Content)) {
						ToastUtil.showToast(BuyerCommentActivity.this,
								getString(R.string.pls_comment_content));
						return;
					}
					if (e.EvaluationKind != -1 && Utils.isCheck(e.Content)) {
						flag = true;
					}
				}
			}

			if (flag) { // 条件满足可提交评论
				// A progress of 0 means no stars were set for that bar; break leaves the switch
				// without sending.
				if (rb_as_shipments_speed.getProgress() == 0) {
					ToastUtil.showToast(BuyerCommentActivity.this,
							getString(R.string.you_no_seller_speed_grade));
					break;
				}
				if (rb_as_des_fit.getProgress() == 0) {
					ToastUtil.showToast(BuyerCommentActivity.this,
							getString(R.string.you_no_coment_same_grade));
					break;
				}

				buyerEvaluation = new BuyerEvaluationCS();
				// orderGuid is read from the intent at submit time rather than kept in a field.
				buyerEvaluation.OrderGuid = getIntent().getStringExtra("orderGuid");
				buyerEvaluation.BuyerEvaluationList = buyerEvaluationLists;
				buyerEvaluation.ScoreSame = rb_as_des_fit.getProgress();
				buyerEvaluation.ScoreSpeed = rb_as_shipments_speed
						.getProgress();
				buyerEvaluation(); // 提交评论
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the references held by this screen before recycleGC and super.onDestroy run.
		if (buyerEvaluationLists != null && buyerEvaluationLists.size() > 0) {
			buyerEvaluationLists.clear();
			buyerEvaluationLists = null;
		} else {
			buyerEvaluationLists = null;
		}

		if (orderDetailItemList != null && orderDetailItemList.size() > 0) {
			orderDetailItemList.clear();
			orderDetailItemList = null;
		} else {
			orderDetailItemList = null;
		}

		adapter = null;
		buyerEvaluation = null;
		commonEntity = null;
		recycleGC();
		super.onDestroy();
	}

}
