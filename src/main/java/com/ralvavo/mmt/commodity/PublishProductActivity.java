/*
 * Runs a two-page form for listing a medicinal-herb product. The first page picks a herb, spec and
 * origin and asks the server for a product ID. The second page collects the title, stock place,
 * unit, stock count, price, minimum order, description and up to four photos. Each photo is
 * written to one of four fixed files, registered with the server and sent in Base64 chunks on a
 * background thread, one photo after another. Worker threads store replies in fields and call
 * onNext or onError with a flag, and handleOtherMessage switches on the same flags and reads those
 * fields. The final publish request is sent only once every photo in uploadImages is marked
 * isSuccess.
 */
package com.ralvavo.mmt.commodity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.PhotoGridAdapter;
import com.ralvavo.mmt.adapter.ViewPagerAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.ChoosePhotoDailog;
import com.ralvavo.mmt.common.view.FixedSpeedScroller;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.common.view.SmileyGridView;
import com.ralvavo.mmt.personal.AddressPCAActivity;
import com.ralvavo.mmt.pojo.ProductImageCS;
import com.ralvavo.mmt.pojo.ProductImageSC;
import com.ralvavo.mmt.pojo.PublishProductCS;
import com.ralvavo.mmt.pojo.PublishProductSC;
import com.ralvavo.mmt.pojo.UploadImage;
import com.ralvavo.mmt.pojo.UploadImageCS;
import com.ralvavo.mmt.pojo.UploadImageSC;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.FileOp;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

/**
 * Fields here are shared between the UI thread and worker threads: the reply objects, uploadImages
 * with its isSuccess flags, the chunk buffer and the uploading flag. proID from the first-page
 * reply has to be set before autoUpload builds image requests, because each request carries it.
 */
@SuppressWarnings("deprecation")
public class PublishProductActivity extends BaseActivity implements
		InitMethod, View.OnClickListener {
	/**
	 * 手机拍照切图
	 */
	private static final int TAKE_BIG_PICTURE = 1;
	/**
	 * 切图
	 */
	private static final int CROP_BIG_PICTURE = 3;
	/**
	 * 从相册中选择头像切图
	 */
	private static final int CHOOSE_BIG_PICTURE = 5;
	/**
	 * 获取商品上传地址
	 */
	private static final int OBTAIN_ADDRESS = 3;
	/**
	 * 获取选择药材品种
	 */
	private static final int OBTAIN_HERBS = 4;
	/**
	 * 存储上传地址
	 */
	private static final int STORE_ADDRESS = 5;

	/**
	 * 获取计量单位
	 */
	private static final int OBTAIN_UNIT = 6;

	/**
	 * 下一步
	 */
	private static final int FLAG_UI_NEXT = 1001;

	/**
	 * 发布商品
	 */
	private static final int FLAG_UI_SUBMIT = 1002;

	/**
	 * 商品图片接口
	 */
	private static final int FLAG_UI_PRODUCT_IMAGE = 1003;

	/**
	 * 商品介绍接口
	 */
	private static final int FLAG_UI_PRODUCT_INTRO = 119;

	/**
	 * 上传图片接口
	 */
	private static final int FLAG_UI_UPLOAD_IMAGE = 1004;

	/**
	 * 多图显示列表
	 */
	private static final int UI_FLAG_SHOW_IMAGE = 1005;

	/**
	 * Holds the two inflated pages, page 0 then page 1, in the order the ViewPager shows them;
	 * currentIndex selects from this order.
	 */
	private List<View> views = new ArrayList<View>();

	/**
	 * A new dialog is built each time isFinish asks whether to leave the first page of a product
	 * that already has an ID.
	 */
	private PromptDialog popDialog;

	@ViewInject(id = R.id.title_tv, textId = R.string.publish_product)
	private TextView title_tv;

	/**
	 * findViewById sizes this as a square of (screenWidth - 100) / 5 pixels.
	 */
	@ViewInject(click = "onClick", id = R.id.iv_add_photo)
	private ImageView iv_add_photo;

	/**
	 * next sits on page 0, while pre and commit sit on page 1; onClick handles all three.
	 */
	private Button next, pre, commit;

	private RelativeLayout layout_unit, rl_sell_herbs, rl_herbs_address,
			rl_store_address, rl_detail;

	/**
	 * Each clear button is visible only while its field holds text, which the matching TextWatcher
	 * enforces; in onClick it empties that field.
	 */
	private LinearLayout iv_title_clear, iv_spec_clear, iv_store_count_clear,
			iv_buy_low_count_clear, iv_product_price_clear;

	/**
	 * loadPhotoGridAdapter creates this with uploadImages on its first call and afterwards only
	 * calls notifyDataSetChanged. The upload thread also drives its progress with setMax and
	 * setProgress.
	 */
	private PhotoGridAdapter photoGridAdapter;

	/**
	 * choosePhoto builds this once; later calls show it when hidden and cancel it when showing.
	 */
	private ChoosePhotoDailog choosePhotoDailog;

	/**
	 * The herb, origin, store-place, detail and unit views are filled only from activity results,
	 * and the matching IDs go to mbid, herbsPcaid, storePcaid and unitID.
	 */
	private TextView tv_sell_herbs, tv_herbs_address, tv_store_address,
			tv_detail, tv_unit, tv_unit_first, tv_unit_second, tv_unit_third;

	/**
	 * The clear buttons and watchers for these fields are wired in findViewById; submit and
	 * publishProduct read them as text.
	 */
	private EditText tv_sell_spec, et_title, et_store_count, et_product_price,
			et_buy_low_count;

	/**
	 * oneCards is page 0 and twoCards is page 1; both are inflated without a parent and added to
	 * views.
	 */
	private View oneCards, twoCards;

	/**
	 * findViewById swaps this pager's private mScroller for a FixedSpeedScroller through
	 * reflection.
	 */
	@ViewInject(id = R.id.publish_view_pager)
	private ViewPager publish_view_pager;

	/**
	 * One request/reply pair serves both the first-page request from next() and the final one from
	 * publishProduct. handleOtherMessage reads publishProductSC in both the FLAG_UI_NEXT and
	 * FLAG_UI_SUBMIT branches.
	 */
	private PublishProductCS publishProductCS;
	private PublishProductSC publishProductSC;

	/**
	 * Registers the next pending photo with the server; the ImgID in the reply is copied into the
	 * chunk request.
	 */
	private ProductImageCS productImageCS;
	private ProductImageSC productImageSC;

	/**
	 * 0 for the first page and 1 for the second. It is changed together with setCurrentItem,
	 * isFinish reads it, and it survives recreation through the saved state.
	 */
	private int currentIndex;

	private ViewPagerAdapter vPagerAdapter;

	/**
	 * Item clicks go to imageIemClick, which opens the image viewer.
	 */
	@ViewInject(id = R.id.gv_upload_img, itemClick = "imageIemClick")
	private SmileyGridView gv_upload_img;

	/**
	 * The whole photo file is held in memory here. Each chunk is a Base64-encoded slice of it that
	 * starts at uploadImageCS.Posotion.
	 */
	private byte[] bytesRead;

	/**
	 * Kept only so onDestroy can drop the reference; the pager holds the same object after the
	 * reflection swap.
	 */
	private FixedSpeedScroller mScroller;

	// 获取商品ID
	private int proID;

	// 获取商品GUID
	private String proID_g;

	// 读取文件缓冲区大小
	private int IO_TOTAL_BUFFER_SIZE, IO_FIRST_BUFFER_SIZE;

	/**
	 * 缓冲区大小
	 */
	private static final int IO_DEFAULT_BUFFER_SIZE = 1024 * 50;

	/**
	 * A stream is opened for each photo in the FLAG_UI_PRODUCT_IMAGE branch and read fully into
	 * bytesRead.
	 */
	private FileInputStream fileInputStream;

	/**
	 * This is the first pending photo's file at the time its registration reply arrives.
	 */
	private File uploadFile;

	/**
	 * The image ID returned for the photo now being sent; it is copied into uploadImageCS.ImgID.
	 */
	private int imgID;

	/**
	 * Set from the HerbsVarietyActivity result and sent as MName with each image registration.
	 */
	private String mName;

	/**
	 * Visible until the first photo is added; pushAddData then hides it and shows ll_top_add_img.
	 */
	@ViewInject(click = "onClick", id = R.id.default_top_add_img)
	private LinearLayout default_top_add_img;

	@ViewInject(visibility = View.GONE, id = R.id.ll_top_add_img)
	private LinearLayout ll_top_add_img;

	// 禁止发布的国家受保护商品
	public String[] prohibitedCrudeMedicine;

	/**
	 * Counts the photos added so far and is also the index of the imageFiles slot and imageOrderID
	 * value the next photo takes. For example, with two photos the next one is written to
	 * third.jpg with orderID 3.
	 */
	private int udImagesPos;

	/**
	 * The chunk request for the photo being sent. Its TotalSize and Posotion are overwritten from
	 * each successful reply, so the server's position drives the next slice.
	 */
	private UploadImageCS uploadImageCS;

	/**
	 * Holds the reply to the most recent chunk request.
	 */
	private UploadImageSC uploadImageSC;

	/**
	 * Photos in display order. The first entry whose isSuccess is false is the next to upload, and
	 * the entry with IsDefault set is the cover.
	 */
	private List<UploadImage> uploadImages;

	// 图片文件列表
	private List<Uri> imageFiles;

	/**
	 * Gives the orderID for each slot. Its length caps the photo count at four in addPhoto, and
	 * onActivityResult uses it to renumber photos after a deletion.
	 */
	private int[] imageOrderID = { 1, 2, 3, 4 };

	/**
	 * 用户数据上传标记
	 */
	public boolean uploading;

	/**
	 * beforeTextChanged of the spec watcher stores the text here, so afterTextChanged can tell
	 * whether its own setText already ran.
	 */
	private String strBefore;

	/**
	 * 药材品种ID
	 */
	private int mbid;

	/**
	 * 商品产地ID
	 */
	private int herbsPcaid;

	/**
	 * 商品存放地ID
	 */
	private int storePcaid;

	/**
	 * 计量单位
	 */
	private int unitID = 381;

	/**
	 * The views are wired before init loads the prohibited list and the photo slots. Both must
	 * finish before any click, because choosePhoto and onActivityResult index imageFiles.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commondity_publish_product_activity);
		LoggerUtil.d("record", "onCreate.....");
		findViewById();
		init();
	}

	@Override
	public void init() {
		// Names in this resource array are refused as the herb, both in next() and on the shortcut
		// path in onClick.
		prohibitedCrudeMedicine = getResources().getStringArray(
				R.array.prohibited_crude_medicine);
		uploadImages = new ArrayList<UploadImage>();

		// Four fixed file URIs; slot i receives the photo added when udImagesPos is i, so the file
		// names follow display order.
		imageFiles = new ArrayList<Uri>();
		imageFiles.add(Uri.parse("file:///sdcard/zycmmt/upload/first.jpg"));
		imageFiles.add(Uri.parse("file:///sdcard/zycmmt/upload/second.jpg"));
		imageFiles.add(Uri.parse("file:///sdcard/zycmmt/upload/third.jpg"));
		imageFiles.add(Uri.parse("file:///sdcard/zycmmt/upload/four.jpg"));
	}

	private void findViewById() {
		// For example, a screenWidth of 1080 gives (1080 - 100) / 5 = 196 pixels per side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(screenWidth - 100) / 5, (screenWidth - 100) / 5);
		iv_add_photo.setLayoutParams(params);
		// 第一页布局
		oneCards = getLayoutInflater().inflate(
				R.layout.commondity_publish_product_next, null, false);

		next = (Button) oneCards.findViewById(R.id.next);

		tv_sell_herbs = (TextView) oneCards.findViewById(R.id.tv_sell_herbs);
		rl_sell_herbs = (RelativeLayout) oneCards
				.findViewById(R.id.rl_sell_herbs);
		rl_sell_herbs.setOnClickListener(this);

		tv_herbs_address = (TextView) oneCards
				.findViewById(R.id.tv_herbs_address);
		rl_herbs_address = (RelativeLayout) oneCards
				.findViewById(R.id.rl_herbs_address);
		rl_herbs_address.setOnClickListener(this);

		tv_sell_spec = (EditText) oneCards.findViewById(R.id.tv_sell_spec);
		next.setOnClickListener(this);

		iv_spec_clear = (LinearLayout) oneCards.findViewById(R.id.iv_spec_clear);
		iv_spec_clear.setVisibility(View.GONE);
		iv_spec_clear.setOnClickListener(this);
		// The clear button follows whether the field is empty. afterTextChanged may rewrite the
		// text, as described below.
		tv_sell_spec.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s.toString())) {
					iv_spec_clear.setVisibility(View.VISIBLE);
				} else {
					iv_spec_clear.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				strBefore = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// When Utils.isCn rejects the text, only characters accepted by
				// Utils.isEnVerification are kept and the cursor moves to the end. setText runs
				// this watcher again, and beforeTextChanged then stores the current text in
				// strBefore. The repeated pass therefore stops once filtering no longer changes
				// the text.
				if (!Utils.isCn(s.toString())) {
					String str = s.toString();
					if (!str.equals(strBefore)) {
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < str.length(); i++) {
							if (Utils.isEnVerification(String.valueOf(str
									.charAt(i)))) {
								sb.append(str.charAt(i));
							}
						}
						tv_sell_spec.setText(sb.toString());
						tv_sell_spec.setSelection(sb.toString().length());
					}
				}
			}
		});

		views.add(oneCards);

		// 第二页布局
		twoCards = getLayoutInflater().inflate(
				R.layout.commondity_publish_product_commit, null, false);
		pre = (Button) twoCards.findViewById(R.id.pre);
		pre.setOnClickListener(this);

		commit = (Button) twoCards.findViewById(R.id.commit);
		commit.setOnClickListener(this);

		et_title = (EditText) twoCards.findViewById(R.id.et_title);
		// The listener reads iv_title_clear only when the text changes, so assigning that field a
		// few lines below is enough.
		et_title.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s.toString())) {
					iv_title_clear.setVisibility(View.VISIBLE);
				} else {
					iv_title_clear.setVisibility(View.GONE);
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

		iv_title_clear = (LinearLayout) twoCards
				.findViewById(R.id.iv_title_clear);
		iv_title_clear.setOnClickListener(this);
		iv_title_clear.setVisibility(View.GONE);

		tv_store_address = (TextView) twoCards
				.findViewById(R.id.tv_store_address);
		rl_store_address = (RelativeLayout) twoCards
				.findViewById(R.id.rl_store_address);
		rl_store_address.setOnClickListener(this);

		layout_unit = (RelativeLayout) twoCards.findViewById(R.id.layout_unit);
		layout_unit.setOnClickListener(this);

		et_store_count = (EditText) twoCards.findViewById(R.id.et_store_count);

		// Same pattern as the title field: the watcher only toggles iv_store_count_clear, and
		// there is no filtering.
		et_store_count.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s.toString())) {
					iv_store_count_clear.setVisibility(View.VISIBLE);
				} else {
					iv_store_count_clear.setVisibility(View.GONE);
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

		iv_store_count_clear = (LinearLayout) twoCards
				.findViewById(R.id.iv_store_count_clear);
		iv_store_count_clear.setVisibility(View.GONE);
		iv_store_count_clear.setOnClickListener(this);

		et_product_price = (EditText) twoCards
				.findViewById(R.id.et_product_price);
		// Toggles iv_product_price_clear only; submit checks the text and publishProduct sends it
		// unchanged as RangePrice1.
		et_product_price.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s.toString())) {
					iv_product_price_clear.setVisibility(View.VISIBLE);
				} else {
					iv_product_price_clear.setVisibility(View.GONE);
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
		iv_product_price_clear = (LinearLayout) twoCards
				.findViewById(R.id.iv_product_price_clear);
		iv_product_price_clear.setVisibility(View.GONE);
		iv_product_price_clear.setOnClickListener(this);

		tv_unit = (TextView) twoCards.findViewById(R.id.tv_unit);
		tv_unit_first = (TextView) twoCards.findViewById(R.id.tv_unit_first);

		et_buy_low_count = (EditText) twoCards
				.findViewById(R.id.et_buy_low_count);
		// Toggles iv_buy_low_count_clear; submit parses this field as an int only when it is
		// non-empty.
		et_buy_low_count.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s.toString())) {
					iv_buy_low_count_clear.setVisibility(View.VISIBLE);
				} else {
					iv_buy_low_count_clear.setVisibility(View.GONE);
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

		iv_buy_low_count_clear = (LinearLayout) twoCards
				.findViewById(R.id.iv_buy_low_count_clear);
		iv_buy_low_count_clear.setVisibility(View.GONE);
		iv_buy_low_count_clear.setOnClickListener(this);
		tv_unit_second = (TextView) twoCards.findViewById(R.id.tv_unit_second);
		tv_unit_third = (TextView) twoCards.findViewById(R.id.tv_unit_third);
		tv_detail = (TextView) twoCards.findViewById(R.id.tv_detail);

		rl_detail = (RelativeLayout) twoCards.findViewById(R.id.rl_detail);
		rl_detail.setOnClickListener(this);
		views.add(twoCards);

		// The adapter shows views in list order, so setCurrentItem(1) is the commit page.
		vPagerAdapter = new ViewPagerAdapter(views);
		publish_view_pager.setAdapter(vPagerAdapter);

		// Sets the pager's private mScroller field to a FixedSpeedScroller with an accelerating
		// interpolator. If the reflection throws, the stack trace is printed and the pager keeps
		// its own scroller.
		try {
			Field mField;
			mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			mScroller = new FixedSpeedScroller(this,
					new AccelerateInterpolator());
			mField.set(publish_view_pager, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites any title already typed, every time the form moves to page 1. For example, herb
	 * H, spec S and origin O give "H\tS\t产地\tO".
	 */
	private void autoGenerateTitle() {
		et_title.setText(tv_sell_herbs.getText().toString()
				+ "\t"
				+ tv_sell_spec.getText().toString()
				+ "\t产地\t"
				+ tv_herbs_address.getText().toString());
	}

	/**
	 * Message codes 2 and 4 only close the progress dialog. FLAG_UI_UPLOAD_IMAGE starts the chunk
	 * loop, and FLAG_UI_SUC_HASDATA dispatches on the flag number carried as text in msg.obj.
	 */
	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 2:
			optDailogDismiss();
			break;
		case 4:
			optDailogDismiss();
			break;
		// Relies on uploadImageCS, bytesRead and IO_FIRST_BUFFER_SIZE, which the
		// FLAG_UI_PRODUCT_IMAGE branch sets before it calls onNext(FLAG_UI_UPLOAD_IMAGE).
		case FLAG_UI_UPLOAD_IMAGE:
			new Thread(new Runnable() {
				public void run() {
					// Runs for as long as the server-reported position is behind the total. Only a
					// successful reply reaches continue; every other path falls to the break at
					// the bottom.
					while (uploadImageCS.Posotion < uploadImageCS.TotalSize) {
						try {
							if (NetworkUtil
									.isNetworkAvailable(PublishProductActivity.this)) {
								// 标记
								uploading = true;
								// Encodes IO_FIRST_BUFFER_SIZE bytes of bytesRead starting at
								// Posotion. The first slice is the remainder size worked out
								// earlier, and each later slice is IO_DEFAULT_BUFFER_SIZE.
								uploadImageCS.Stream = Base64.encodeToString(
										bytesRead,
										uploadImageCS.Posotion,
										IO_FIRST_BUFFER_SIZE, Base64.DEFAULT);
								uploadImageSC = dataReq
										.updateImage(uploadImageCS);
								// On success the server's Position and TotalSize replace the local
								// values. A different MD5 in the reply is only logged and does not
								// stop the loop.
								if (uploadImageSC != null
										&& uploadImageSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
									LoggerUtil.d(
											"magic",
											"result:>>"
													+ uploadImageSC.Data.Position
													+ ","
													+ uploadImageSC.Data.TotalSize
													+ ","
													+ uploadImageSC.Data.MD5);
									photoGridAdapter
											.setMax(uploadImageSC.Data.TotalSize);
									photoGridAdapter
											.setProgress(uploadImageSC.Data.Position);
									// 存储返回文件长度
									uploadImageCS.TotalSize = uploadImageSC.Data.TotalSize;
									// 存储返回上传位置
									uploadImageCS.Posotion = uploadImageSC.Data.Position;
									if (!uploadImageSC.Data.MD5
											.equals(uploadImageCS.MD5)) {
										LoggerUtil.d("magic", "文件md5被篡改...");
									}
									// From the second chunk on, every slice is 51200 bytes. For
									// example, a 120000-byte file goes as 17600, then 51200, then
									// 51200, which ends exactly at 120000.
									IO_FIRST_BUFFER_SIZE = IO_DEFAULT_BUFFER_SIZE;
									continue;
								} else if (uploadImageSC != null
										&& uploadImageSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
									// On code MUICode.DATA_NO_LOGIN the user-state page is opened with request
									// 107. The loop then falls through to break and the image
									// stays unfinished.
									ToastUtil.showToast(
											PublishProductActivity.this,
											uploadImageSC.ErrorMessage);
									redirectUserStateForResult(107);
									optDailogDismiss();
								} else {
									// Any other reply stops the upload at this chunk; a new submit
									// starts the image again.
									optDailogDismiss();
									LoggerUtil
											.d("magic",
													"not in......"
															+ uploadImageSC.ErrorMessage);
								}
							} else {
								optDailogDismiss();
							}
						} catch (Exception e) {
							// An exception stops the upload too, after onError.
							e.printStackTrace();
							// 标记
							uploading = false;
							onError();
						}
						// 无网络、登录失效或上传失败时停止上传
						break;
					}
					// Runs after the loop ends for any reason. The pause comes before the
					// uploadImages null check below.
					SystemClock.sleep(600L);
					// A screen closed during the upload has had its lists dropped by onDestroy; it ends here.
					if (uploadImages == null) {
						return;
					}
					LoggerUtil.d("magic", "image upload success...");
					// Equal values mean the last chunk was accepted. A loop that stopped early
					// leaves Posotion behind TotalSize, so the photo stays pending and no further
					// photo starts.
					if (uploadImageCS.TotalSize == uploadImageCS.Posotion) {
						// noUploadImage still returns this same photo, because it is the first
						// entry that is not yet marked, so the flag lands on the file just sent.
						noUploadImage().isSuccess = true;
						photoGridAdapter.setMax(0);
						photoGridAdapter.setProgress(0);
						// 自动上传下一张
						autoUpload();
					}
					// 标记
					uploading = false;
					// 判断全部上传成功
					if (allUploadImage()) {
						// When the last photo finishes, autoUpload finds nothing pending and
						// allUploadImage returns true, so the publish request goes out from this
						// thread. While photos remain, autoUpload starts the next registration and
						// this check fails.
						publishProduct();
					}
				}
			}).start();
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			// A null, empty or Utils.isCheck-rejected obj is dropped before parseInt can see it.
			if (msg.obj == null || "".equals(msg.obj)
					|| !Utils.isCheck(msg.obj.toString())) {
				return;
			}
			switch (Integer.parseInt(msg.obj.toString())) {
			case FLAG_UI_NEXT:
				optDailogDismiss();
				if (publishProductSC != null
						&& publishProductSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					// On success the form moves to page 1 and keeps both IDs. A non-empty proID_g
					// later lets onClick skip the server call and makes isFinish ask before
					// leaving.
					currentIndex = 1;
					publish_view_pager.setCurrentItem(currentIndex);
					proID = publishProductSC.Data.ProID;
					proID_g = publishProductSC.Data.ProID_g;
					LoggerUtil.d("magic", "proID:>>" + proID);
					LoggerUtil.d("magic", "proID_g:>>" + proID_g);
					autoGenerateTitle();
				} else if (publishProductSC != null
						&& publishProductSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(PublishProductActivity.this,
							publishProductSC.ErrorMessage);
					redirectUserStateForResult(107);
				} else if (publishProductSC != null) {
					ToastUtil.showToast(PublishProductActivity.this,
							publishProductSC.ErrorMessage);
				} else {
					// A null reply shows the generic request error, but only when
					// detectionUserState returns true.
					if (detectionUserState()) {
						ToastUtil.showToast(this, R.string.request_error);
					}
				}
				break;
			// Reached after publishProduct has stored its reply, either from submit or from the
			// end of the upload loop.
			case FLAG_UI_SUBMIT:
				optDailogDismiss();
				LoggerUtil.d("magic", "submit..."
						+ (publishProductSC != null ? publishProductSC.ErrorMessage : null));
				if (publishProductSC != null
						&& publishProductSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					ToastUtil.showToast(
							this,
							getString(R.string.product_release_success));
					// 删除指定缓存
					LoggerUtil.d("magic", "删除上传图片的缓存....");
					// The cached upload files are deleted only after a successful publish; the
					// activity then finishes.
					FileOp.delUploadImage();
					finish();
				} else if (publishProductSC != null
						&& publishProductSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(this, publishProductSC.ErrorMessage);
					redirectUserStateForResult(107);
				} else if (publishProductSC != null) {
					ToastUtil.showToast(this, publishProductSC.ErrorMessage);
				} else {
					if (detectionUserState()) {
						ToastUtil.showToast(this, R.string.request_error);
					}
				}
				break;
			// Reply to the image registration started by autoUpload. On success it loads the first
			// pending photo into memory and starts the chunk loop.
			case FLAG_UI_PRODUCT_IMAGE:
				if (productImageSC != null
						&& productImageSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					imgID = productImageSC.Data.ImgID;
					try {
						if (noUploadImage() != null) {
							// If the file has gone, the toast is shown and the dialog closed, and
							// the photo stays pending for the next submit.
							uploadFile = new File(noUploadImage().fileUrl);
							if (!uploadFile.exists()) {
								ToastUtil.showToast(
										PublishProductActivity.this,
										getString(R.string.upload_img_no_exists));
								optDailogDismiss();
								return;
							}
							LoggerUtil.d("magic", uploadFile.getPath());
							fileInputStream = new FileInputStream(uploadFile);
							bytesRead = FileOp.readInputStream(fileInputStream);
							IO_TOTAL_BUFFER_SIZE = bytesRead.length;
							// Picks the first slice size from the file length L, with a 51200-byte
							// default. If L < 51200, one slice of L is sent. If L is an exact
							// multiple, such as 102400, the first slice is all of L. Otherwise the
							// first slice is L % 51200, for example 17600 for 120000.
							if (IO_TOTAL_BUFFER_SIZE < IO_DEFAULT_BUFFER_SIZE) {
								IO_FIRST_BUFFER_SIZE = IO_TOTAL_BUFFER_SIZE;
							} else {
								if (IO_TOTAL_BUFFER_SIZE
										% IO_DEFAULT_BUFFER_SIZE == 0) {
									IO_FIRST_BUFFER_SIZE = IO_TOTAL_BUFFER_SIZE;
								} else {
									IO_FIRST_BUFFER_SIZE = IO_TOTAL_BUFFER_SIZE
											% IO_DEFAULT_BUFFER_SIZE;
								}
							}
							// A new request is made for each photo. FileExt is fixed to ".jpg",
							// which matches the slot files the camera and crop write.
							uploadImageCS = new UploadImageCS();
							uploadImageCS.MD5 = Utils.getFileMD5(uploadFile);
							LoggerUtil.d("md5", "文件MD5:>>>"
									+ uploadImageCS.MD5);
							uploadImageCS.FileExt = ".jpg";
							uploadImageCS.ImgID = imgID;
							uploadImageCS.TotalSize = IO_TOTAL_BUFFER_SIZE;
							onNext(FLAG_UI_UPLOAD_IMAGE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (productImageSC != null
						&& productImageSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(this, productImageSC.ErrorMessage);
					redirectUserStateForResult(107);
					optDailogDismiss();
				} else if (productImageSC != null) {
					ToastUtil.showToast(this, productImageSC.ErrorMessage);
					optDailogDismiss();
				} else {
					if (detectionUserState()) {
						ToastUtil.showToast(this, R.string.request_error);
					}
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 检查待上传图片文件是否存在，移除丢失的图片
	 * 
	 * @return 全部存在返回true
	 */
	private boolean callBackImage() {
		// Gathers the fileUrl of every photo whose file FileOp.findFile cannot find. It returns
		// false after any removal, so submit stops and the user sees the shortened grid first. An
		// empty or null list returns true.
		if (uploadImages != null && uploadImages.size() > 0) {
			List<String> imageDatas = new ArrayList<String>();
			for (UploadImage uImage : uploadImages) {
				if (!FileOp.findFile(uImage.fileUrl)) {
					imageDatas.add(uImage.fileUrl);
				}
			}
			if (imageDatas.size() > 0) {
				// If every file is gone, the list is cleared and udImagesPos goes back to 0, so
				// the next photo reuses slot 0.
				if (imageDatas.size() == uploadImages.size()) {
					uploadImages.clear();
					udImagesPos = 0;
					return false;
				} else if (imageDatas.size() > 0) {
					for (String item : imageDatas) {
						for (UploadImage uImage : uploadImages) {
							if (uImage.fileUrl.equals(item)) {
								uploadImages.remove(uImage);
								LoggerUtil.d("record",
										"item:>>" + uImage.fileUrl);
								break;
							}
						}
					}
					// Removes the missing entries by fileUrl and then sets udImagesPos to the
					// remaining count. The remaining files keep their paths, so the next slot
					// index can point at a file that is still in use.
					udImagesPos = uploadImages.size();
					loadPhotoGridAdapter();
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}
		return true;
	}

	private void addPhoto() {
		// Four photos at most, because imageOrderID has four entries and imageFiles has four
		// slots.
		if (udImagesPos < imageOrderID.length) {
			choosePhoto();
		} else {
			ToastUtil.showToast(this,
					"最多只能上传" + imageOrderID.length + "张图片");
		}
	}

	@Override
	public void onClick(View v) {
		// Layout IDs from both pages arrive here, because each page's clickable views use this
		// activity as their listener.
		switch (v.getId()) {
		case R.id.default_top_add_img:
			addPhoto();
			break;
		case R.id.iv_add_photo:
			addPhoto();
			break;
		// 发布商品页面
		case R.id.rl_herbs_address:
			// Answered in onActivityResult with request and result code both OBTAIN_ADDRESS, which
			// sets herbsPcaid and the origin text.
			openForResultActivity(AddressPCAActivity.class, OBTAIN_ADDRESS);
			break;
		case R.id.rl_sell_herbs:
			openForResultActivity(HerbsVarietyActivity.class, OBTAIN_HERBS);
			break;
		case R.id.next:
			// With no product ID yet, next() validates the fields and asks the server for one.
			// Once an ID exists, the server is not called again: only the prohibited-name and spec
			// checks run here before the page moves.
			if (TextUtils.isEmpty(this.proID_g)) {
				// 下一步
				next();
			} else {
				if (prohibitedCrudeMedicine != null
						&& prohibitedCrudeMedicine.length > 0) {
					for (int i = 0, len = prohibitedCrudeMedicine.length; i < len; i++) {
						if (tv_sell_herbs.getText().toString()
								.equals(prohibitedCrudeMedicine[i])) {
							ToastUtil.showToast(
									PublishProductActivity.this,
									"禁止发布国家受保护商品!");
							return;
						}
					}
				}

				if(!Utils.isCheck(tv_sell_spec.getText().toString())){
					ToastUtil.showToast(PublishProductActivity.this,
						"请填写药材规格!");
				}else{
					currentIndex = 1;
					publish_view_pager.setCurrentItem(currentIndex);
					autoGenerateTitle();
				}
				
			}
			break;
		// 发布商品页面
		case R.id.commit:
			submit();
			break;
		case R.id.pre:
			// Moves back to page 0 without clearing anything; the page 1 fields keep their text.
			currentIndex = 0;
			publish_view_pager.setCurrentItem(currentIndex);
			break;

		// Passes the current unit text to UnitActivity; the result sets the four unit labels and
		// unitID.
		case R.id.layout_unit:
			Bundle data = new Bundle();
			data.putString("unit", tv_unit.getText().toString());
			openForResultActivity(UnitActivity.class, data, OBTAIN_UNIT);
			break;
		// The current description goes out as "intro" and comes back under the same key with
		// request and result code FLAG_UI_PRODUCT_INTRO.
		case R.id.rl_detail:
			Bundle pBundle = new Bundle();
			pBundle.putString("intro", tv_detail.getText().toString());
			openForResultActivity(PublishIntroActivity.class, pBundle,
					FLAG_UI_PRODUCT_INTRO);
			break;
		case R.id.rl_store_address:
			openForResultActivity(AddressPCAActivity.class, STORE_ADDRESS);
			break;
		case R.id.iv_title_clear:
			et_title.setText("");
			break;
		case R.id.iv_spec_clear:
			tv_sell_spec.setText("");
			break;
		case R.id.iv_store_count_clear:
			et_store_count.setText("");
			break;
		case R.id.iv_product_price_clear:
			et_product_price.setText("");
			break;
		case R.id.iv_buy_low_count_clear:
			et_buy_low_count.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * 选择照片
	 */
	private void choosePhoto() {
		// The dialog and its three button listeners are built on the first call. The camera and
		// gallery buttons both aim their output at imageFiles[udImagesPos], so the listeners read
		// the slot when a button is tapped.
		if (choosePhotoDailog == null) {
			choosePhotoDailog = new ChoosePhotoDailog(
					PublishProductActivity.this);
			choosePhotoDailog.setPhotoStateButton("",
					new ChoosePhotoDailog.OnChooseChangeListener() {
						@Override
						public void onStateChange() {
							try {
								// If isMemorySizeAvailableAndroid returns false, the dialog is
								// cancelled and no capture starts.
								if (isMemorySizeAvailableAndroid()) {
									FileOp.createSDCardDir(Constants.UPLOAD_DIR);
									LoggerUtil.d("magic", "拍照...");
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// The camera writes its full-size image to the slot file, and
									// onActivityResult then sends that file to cropImageUri at
									// 760×760.
									intent.putExtra(
											MediaStore.EXTRA_OUTPUT,
											imageFiles
													.get(udImagesPos));
									startActivityForResult(intent,
											TAKE_BIG_PICTURE);
								} else {
									choosePhotoDailog.cancel();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			choosePhotoDailog.setChooseStateButton("",
					new ChoosePhotoDailog.OnChooseChangeListener() {
						@Override
						public void onStateChange() {
							try {
								if (isMemorySizeAvailableAndroid()) {
									LoggerUtil.d("magic", "从相册中选择...");
									FileOp.createSDCardDir(Constants.UPLOAD_DIR);
									// The gallery request asks the picker to crop to a square
									// 760×760 JPEG written to the slot file, so its result needs
									// no separate crop step.
									Intent intent = new Intent(Intent.ACTION_PICK,
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									// crop 为true是设置在开启的intent中设置显示的view可以剪裁
									intent.setType("image/*");
									intent.putExtra("crop", "true");
									intent.putExtra("aspectX", 1);// aspectX aspectY
																	// 是宽高的比例
									intent.putExtra("aspectY", 1);
									intent.putExtra("outputX", 760);// outputX
																	// outputY 是裁剪图片宽高
									intent.putExtra("outputY", 760);
									intent.putExtra("scale", true);
									intent.putExtra("return-data", false);
									LoggerUtil.d("upload", "img:>>>"
											+ imageFiles.get(udImagesPos));
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											imageFiles
													.get(udImagesPos));
									intent.putExtra("outputFormat",
											Bitmap.CompressFormat.JPEG.toString());
									intent.putExtra("noFaceDetection", false);
									startActivityForResult(intent, CHOOSE_BIG_PICTURE);
								} else {
									choosePhotoDailog.cancel();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			choosePhotoDailog.setCancelStateButton("",
					new ChoosePhotoDailog.OnChooseChangeListener() {
						@Override
						public void onStateChange() {
							LoggerUtil.d("magic", "取消...");
						}
					});
			choosePhotoDailog.show();
		} else {
			// After the first build, each call toggles the dialog between shown and cancelled.
			if (!choosePhotoDailog.isShowing()) {
				choosePhotoDailog.show();
			} else {
				choosePhotoDailog.cancel();
			}
		}
	}

	/**
	 * 提交商品
	 * 
	 */
	private void submit() {
		// 判断标题是否为空
		if (!Utils.isCheck(et_title.getText().toString())) {
			// The checks run in order and stop at the first failure, each with its own toast. The
			// unit check passes while unitID is non-zero, and unitID starts at 381. The
			// minimum-order check runs only when that field is non-empty.
			ToastUtil.showToast(PublishProductActivity.this, "请填写商品标题");
		} else if (!Utils.isCheck(tv_store_address.getText().toString())
				|| storePcaid == 0) {
			ToastUtil.showToast(PublishProductActivity.this, "请选择库存地");
		} else if (unitID == 0) {
			ToastUtil.showToast(PublishProductActivity.this, "请选择计量单位");
		} else if (!Utils.isCheck(et_store_count.getText().toString())) {
			ToastUtil.showToast(PublishProductActivity.this, "请填写库存数量");
		} else if (!Utils.isCheck(et_product_price.getText().toString())) {
			ToastUtil.showToast(PublishProductActivity.this, "请填写商品单价");
		} else if (Utils.isCheck(et_buy_low_count.getText().toString())
				&& Integer.parseInt(et_buy_low_count.getText().toString()) > Integer
						.parseInt(et_store_count.getText().toString())) {
			ToastUtil.showToast(PublishProductActivity.this,
					"最低购买数量不能大于库存数量");
		} else if (!Utils.isCheck(tv_detail.getText().toString())) {
			ToastUtil.showToast(PublishProductActivity.this, "请填写商品详细描述");
		} else if (uploadImages != null && uploadImages.size() < 2) {
			ToastUtil.showToast(PublishProductActivity.this, "请至少上传二张商品图片");
		} else {
			// 验证封面
			if (uploadImages != null && uploadImages.size() > 0) {
				// A cover is required among the photos. pushAddData marks the first photo added,
				// and the image viewer can move the mark.
				boolean cover = false;
				for (UploadImage entity : uploadImages) {
					if (entity.IsDefault) {
						cover = true;
						break;
					}
				}
				if (!cover) {
					ToastUtil.showToast(PublishProductActivity.this,
							"请选择一张商品图片设为封面");
					return;
				}
			}
			// Missing files are pruned before any network work; see callBackImage.
			if (!callBackImage()) {
				ToastUtil.showToast(PublishProductActivity.this,
						getString(R.string.upload_img_no_exists));
			} else {
				// The progress dialog is shown before the uploading check. If an upload is already
				// running, the toast is shown and the dialog stays up until that loop ends.
				optDailogShow(getString(R.string.release_loading), false);
				// 不为空表示后台正上传数据
				if (uploading) {
					ToastUtil.showToast(this, getString(R.string.upload_loading));
				} else if (noUploadImage() == null
						|| noUploadImage().isSuccess) {
					// 检测图片是否上传
					publishProduct();
				} else {
					// Registers the first pending photo. The upload loop then carries each
					// remaining photo in turn and calls publishProduct when all are done.
					autoUpload();
				}
			}
		}
	}

	/**
	 * 发布商品
	 * 
	 */
	private void publishProduct() {
		// Sends the stored proID_g with every form field. An empty minimum order is sent as "1".
		// UnitsInStock is parsed from the stock text, so a parse failure goes to onError with
		// FLAG_UI_SUBMIT.
		new Thread(new Runnable() {
			public void run() {
				try {
					publishProductCS = new PublishProductCS();
					publishProductCS.ProID_g = proID_g;
					publishProductCS.Title = et_title.getText().toString();
					publishProductCS.Spec = tv_sell_spec.getText().toString();
					// 选择详细产地
					publishProductCS.AreaFromID = herbsPcaid;
					publishProductCS.AreaFrom = tv_herbs_address.getText()
							.toString();
					publishProductCS.AreaAtID = storePcaid;
					publishProductCS.AreaAt = tv_store_address.getText()
							.toString();
					publishProductCS.MBID = mbid;
					publishProductCS.Introduce = tv_detail.getText().toString();
					// 获取计量单位ID
					publishProductCS.UnitID = unitID;

					/** 价格 */
					publishProductCS.RangeLimit1 = Utils.isCheck(et_buy_low_count
							.getText().toString()) ? et_buy_low_count.getText()
							.toString() : "1";
					publishProductCS.RangePrice1 = et_product_price.getText()
							.toString();

					/** 库存数量 */
					publishProductCS.UnitsInStock = Integer
							.parseInt(et_store_count.getText().toString());

					//封面
					if(coverUploadImage() != null){
						// The cover is sent by its orderID; for example, a cover in the second
						// position gives DefaultPicId 2.
						publishProductCS.DefaultPicId = coverUploadImage().orderID;
					}
					
					publishProductSC = dataReq
							.publishProduct(publishProductCS);
					onNext(String.valueOf(FLAG_UI_SUBMIT));
				} catch (Exception e) {
					e.printStackTrace();
					onError(String.valueOf(FLAG_UI_SUBMIT));
				}
			}
		}).start();
	}

	/**
	 * 自动上传
	 */
	private void autoUpload() {
		// Does nothing when no photo is pending. Otherwise it registers that photo with ImgID 0,
		// the product's proID, its orderID and mName, and the reply comes back under
		// FLAG_UI_PRODUCT_IMAGE.
		if (noUploadImage() != null && !noUploadImage().isSuccess) {
			LoggerUtil
					.d("magic", "图片顺序：" + noUploadImage().orderID
							+ ",资源地址：" + noUploadImage().fileUrl);
			productImageCS = new ProductImageCS();
			productImageCS.ImgID = 0;
			productImageCS.ProductID = proID;
			productImageCS.OrderID = noUploadImage().orderID;
			productImageCS.MName = mName;

			new Thread(new Runnable() {
				public void run() {
					try {
						productImageSC = dataReq
								.editProductImage(productImageCS);
						onNext(String.valueOf(FLAG_UI_PRODUCT_IMAGE));
					} catch (Exception e) {
						e.printStackTrace();
						onError(String.valueOf(FLAG_UI_PRODUCT_IMAGE));
					}
				}
			}).start();
		}
	}

	/**
	 * 下一步，商品发布
	 */
	private void next() {
		// The herb, spec and origin each need both an ID (where one exists) and visible text. Then
		// the prohibited list is checked before any request is sent.
		if (mbid == 0 || !Utils.isCheck(tv_sell_herbs.getText().toString())) {
			ToastUtil.showToast(PublishProductActivity.this, "请选择你要出售的药材!");
		} else if (!Utils.isCheck(tv_sell_spec.getText().toString())) {
			ToastUtil.showToast(PublishProductActivity.this, "请填写药材规格!");
		} else if (herbsPcaid == 0
				|| !Utils.isCheck(tv_herbs_address.getText().toString())) {
			ToastUtil.showToast(PublishProductActivity.this, "请选择药材产地!");
		} else {
			if (prohibitedCrudeMedicine != null
					&& prohibitedCrudeMedicine.length > 0) {
				for (int i = 0, len = prohibitedCrudeMedicine.length; i < len; i++) {
					if (tv_sell_herbs.getText().toString()
							.equals(prohibitedCrudeMedicine[i])) {
						ToastUtil.showToast(PublishProductActivity.this,
								"禁止发布国家受保护商品!");
						return;
					}
				}
			}
			optDailogShow(getString(R.string.opt_loading), false);
			new Thread(new Runnable() {
				public void run() {
					try {
						publishProductCS = new PublishProductCS();
						// This request carries a fixed ProID_g and only the first-page fields.
						// publishProduct later sends the ProID_g returned here.
						publishProductCS.ProID_g = "00000000-0000-0000-0000-000000000000";
						publishProductCS.MBID = mbid;
						publishProductCS.Spec = tv_sell_spec.getText()
								.toString();
						publishProductCS.AreaFromID = herbsPcaid;
						publishProductCS.AreaFrom = tv_herbs_address.getText()
								.toString();

						publishProductSC = dataReq
								.publishProduct(publishProductCS);
						onNext(String.valueOf(FLAG_UI_NEXT));
					} catch (Exception e) {
						e.printStackTrace();
						onError(String.valueOf(FLAG_UI_NEXT));
					}
				}
			}).start();
		}
	}

	/**
	 * Request codes overlap: CROP_BIG_PICTURE and OBTAIN_ADDRESS are both 3, and
	 * CHOOSE_BIG_PICTURE and STORE_ADDRESS are both 5. So the paired request and result checks
	 * must run before the RESULT_OK switch at the bottom. A crop or pick returns RESULT_OK, so it
	 * does not match those pairs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 107 is the user-state page opened on code DATA_NO_LOGIN. A 107 result leaves this
		// flow through forwardCommodityActivity.
		if (requestCode == 107 && resultCode == 107) {
			// 未登陆，请登陆后发布商品
			LoggerUtil.d("record", "no_login...");
			forwardCommodityActivity();
		} else if (requestCode == OBTAIN_ADDRESS
				&& resultCode == OBTAIN_ADDRESS) {
			// A missing extra leaves the ID at 0, and next() then refuses the origin.
			herbsPcaid = data.getIntExtra("pcaid", 0);
			tv_herbs_address.setText(data.getStringExtra("address"));
		} else if (requestCode == OBTAIN_HERBS && resultCode == OBTAIN_HERBS) {
			// mbid is 0 when the extra is missing, and next() then refuses the herb. The same name
			// is kept in mName for image registration.
			mbid = data.getIntExtra("mMbid", 0);
			tv_sell_herbs.setText(data.getStringExtra("mName"));
			mName = data.getStringExtra("mName");
		} else if (requestCode == STORE_ADDRESS && resultCode == OBTAIN_ADDRESS) {
			// The store-place picker is the same activity as the origin picker, so it answers with
			// the OBTAIN_ADDRESS result code even though the request was STORE_ADDRESS.
			storePcaid = data.getIntExtra("pcaid", 0);
			tv_store_address.setText(data.getStringExtra("address"));
		} else if (requestCode == OBTAIN_UNIT && resultCode == OBTAIN_UNIT) {
			// The unit text fills the price label as "元/" plus the unit and also fills the two
			// plain unit labels. A missing "key" extra sets unitID to 0, which submit then
			// rejects.
			tv_unit_first.setText("元/" + data.getStringExtra("value"));
			tv_unit_second.setText(data.getStringExtra("value"));
			tv_unit_third.setText(data.getStringExtra("value"));
			tv_unit.setText(data.getStringExtra("value"));
			unitID = data.getIntExtra("key", 0);
		} else if (requestCode == FLAG_UI_PRODUCT_INTRO
				&& resultCode == FLAG_UI_PRODUCT_INTRO) {
			tv_detail.setText(data.getStringExtra("intro"));
		} else if (requestCode == UI_FLAG_SHOW_IMAGE
				&& resultCode == UI_FLAG_SHOW_IMAGE) {
			// The image viewer returns its edited list. An empty list means every photo was
			// removed, the same size means only the cover changed, and a smaller list means
			// deletions listed by index in "imageDatas".
			List<UploadImage> uImages = data
					.getParcelableArrayListExtra("uploadImages");
			if (uImages != null && uImages.size() == 0) {
				// Clears the list in place and resets the slot counter, so the next photo goes
				// back to first.jpg.
				uploadImages.clear();
				udImagesPos = 0;
			} else if (uImages != null && uImages.size() > 0) {
				// 表示修改封面
				if (uImages.size() == uploadImages.size()) {
					setCoverView(uImages);
				} else {
					// 删除图片
					udImagesPos = uImages.size();
					List<Integer> imageDatas = data
							.getIntegerArrayListExtra("imageDatas");
					LoggerUtil.d("magic", "imageDatas:>>" + imageDatas.size());
					if (imageDatas != null && imageDatas.size() > 0) {
						for (int item : imageDatas) {
							// Each Integer is unboxed to int by the loop variable, so
							// List.remove(int) removes by position, not by value.
							uploadImages.remove(item);
							LoggerUtil.d("magic", "item:>>" + item);
						}
					}
					setCoverView(uImages);
					// 重新排序上传图片
					for (int i = 0, len = uploadImages.size(); i < len; i++) {
						// Renumbers the survivors 1, 2, 3 in display order so their orderIDs match
						// the slots they are about to be moved into.
						UploadImage uImage = uploadImages.get(i);
						uImage.orderID = imageOrderID[i];
					}

					// 图片文件重新排序
					if (udImagesPos == uploadImages.size()) {
						// Moves each surviving file into the slot that matches its position and
						// updates its paths. For example, after second.jpg is deleted, third.jpg
						// is renamed to second.jpg and udImagesPos is 2, so the next photo writes
						// third.jpg.
						LoggerUtil.d("upload", "image file rename...");
						for (int i = 0; i < udImagesPos; i++) {
							File file = new File(uploadImages.get(i).fileUrl);
							if (file.exists()) {
								file.renameTo(new File(
										imageFiles.get(i).getPath()));

								uploadImages.get(i).fileUrl = imageFiles.get(i)
										.getPath();
								uploadImages.get(i).imageUri = imageFiles
										.get(i);
								uploadImages.get(i).valUri[0] = uploadImages
										.get(i).imageUri;
							}
						}
					}

				}
			}
			loadPhotoGridAdapter();
			LoggerUtil.d("magic", "size:>>>" + uImages.size());
		} else {
			// Only the camera, crop and gallery requests reach this point, and a cancelled capture
			// or pick ends here with nothing added.
			if (resultCode != RESULT_OK) {
				return;
			}
			switch (requestCode) {
			case TAKE_BIG_PICTURE:
				// The crop result comes back under CROP_BIG_PICTURE and adds the photo as a
				// gallery pick does.
				cropImageUri(imageFiles.get(udImagesPos), 760, 760,
						CROP_BIG_PICTURE);
				break;
			case CHOOSE_BIG_PICTURE:
				if (imageFiles.get(udImagesPos) != null) {
					LoggerUtil.d("upload", "image:>>>"
							+ imageFiles.get(udImagesPos));
					// Adds an entry for the current slot and then advances udImagesPos, in that
					// order, because pushAddData reads the slot index before the increment.
					pushAddData();
					udImagesPos++;
					loadPhotoGridAdapter();
				}
				break;
			case CROP_BIG_PICTURE:
				if (imageFiles.get(udImagesPos) != null) {
					pushAddData();
					udImagesPos++;
					loadPhotoGridAdapter();
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 设置图片封面
	 * 
	 * @param uImages
	 */
	private void setCoverView(final List<UploadImage> uImages) {
		// Copies the cover position from the viewer's list onto uploadImages by index. For
		// example, if the second returned entry is the cover, index is 1 and only uploadImages[1]
		// keeps IsDefault. If none is marked, index ends at the list size and every flag is
		// cleared.
		int index = 0;
		int uindex = 0;
		for (UploadImage upImage : uImages) {
			if (upImage.IsDefault) {
				break;
			}
			index++;
		}
		for (UploadImage uImage : uploadImages) {
			if (index == uindex) {
				uImage.IsDefault = true;
			} else {
				uImage.IsDefault = false;
			}
			uindex++;
		}
	}

	/**
	 * 添加数据
	 */
	private void pushAddData() {
		// Builds the entry for slot udImagesPos: its file path, URI, orderID from imageOrderID,
		// and isSuccess false, so it joins the upload queue.
		UploadImage uploadImage = new UploadImage();
		uploadImage.fileUrl = imageFiles.get(udImagesPos).getPath();
		uploadImage.imageUri = imageFiles.get(udImagesPos);
		uploadImage.valUri[0] = uploadImage.imageUri;
		uploadImage.orderID = imageOrderID[udImagesPos];
		uploadImage.isSuccess = false;
		// The first photo added becomes the cover, so submit's cover check passes without a visit
		// to the viewer.
		uploadImage.IsDefault = uploadImages.size() == 0 ? true : false;
		uploadImages.add(uploadImage);
		ll_top_add_img.setVisibility(View.VISIBLE);
		default_top_add_img.setVisibility(View.GONE);
	}
	
	/**
	 * 获取第一张未上传成功的图片
	 * @return
	 */
	public UploadImage noUploadImage(){
		// Returns the first entry not yet uploaded, or null when all are done or the list is
		// empty. The upload loop and autoUpload both rely on it returning the photo currently
		// being sent.
		for (UploadImage uImage : uploadImages) {
			if (!uImage.isSuccess) {
				return uImage;
			}
		}
		return null;
	}
	
	/**
	 * 获取封面图片
	 * @return
	 */
	public UploadImage coverUploadImage(){
		// Returns the first entry marked IsDefault, or null; publishProduct leaves DefaultPicId
		// unset when this is null.
		if(uploadImages != null){
			for (UploadImage uImage : uploadImages) {
				if (uImage.IsDefault) {
					return uImage;
				}
			}
		}
		return null;
	}
	
	/**
	 * 判断图片是否全部上传成功
	 * @return
	 */
	public boolean allUploadImage(){
		// Counts the uploaded entries and compares the count with the list size, so an empty list
		// counts as fully uploaded.
		int index = 0;
		for (UploadImage uImage : uploadImages) {
			if (uImage.isSuccess) {
				index++;
			}
		}
		if(index == uploadImages.size()){
			return true;
		}
		return false;
	}

	/**
	 * 加载适配器显示图片
	 */
	private void loadPhotoGridAdapter() {
		// Uses the adapter as the only path to refresh the grid; it does nothing while
		// uploadImages is null.
		if (uploadImages != null) {
			if (photoGridAdapter == null) {
				photoGridAdapter = new PhotoGridAdapter(
						PublishProductActivity.this, uploadImages);
				gv_upload_img.setAdapter(photoGridAdapter);
			} else {
				photoGridAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the first back-key event is consumed, and isFinish decides whether to go back a
		// page, ask, or return a result.
		if ((event.getRepeatCount() == 0) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			flag = true;
			isFinish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 判断是否退回商品来源
	 */
	private void isFinish() {
		// Once a product ID exists, page 1 steps back to page 0, and page 0 asks for confirmation
		// before finishing.
		if (Utils.isCheck(proID_g)) {
			if (currentIndex == 0) {
				popDialog = new PromptDialog(PublishProductActivity.this);
				popDialog
						.setMessage(getString(R.string.is_cancel_send_product));
				popDialog.setPositiveButton(getString(R.string.y),
						new PromptDialog.OnStateChangeListener() {
							@Override
							public void onStateChange() {
								finish();
							}
						});
				popDialog.setNeutralButton(getString(R.string.n),
						new PromptDialog.OnStateChangeListener() {
							@Override
							public void onStateChange() {
							}
						});
				popDialog.show();
			} else {
				currentIndex = 0;
				publish_view_pager.setCurrentItem(currentIndex);
			}
		} else {
			// With no product ID yet, the screen sets result 1002 through the base class and skips
			// the dialog.
			setResultToActivity(1002);
		}
	}

	@Override
	public void back(View v) {
		// The title bar's back action follows the same path as the back key.
		isFinish();
	}

	/**
	 * gridview item点击事件
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	public void imageIemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Sends the whole photo list and the tapped position to the viewer. Its result comes back
		// with UI_FLAG_SHOW_IMAGE and is applied in onActivityResult.
		UploadImage entity = (UploadImage) parent.getAdapter().getItem(position);
		if (entity != null) {
			Bundle pBundle = new Bundle();
			pBundle.putParcelableArrayList("uploadImages",
					(ArrayList<? extends Parcelable>) uploadImages);
			pBundle.putInt("position", position);
			openForResultActivity(PublishProductImagesActivity.class, pBundle,
					UI_FLAG_SHOW_IMAGE);
		}
	}

	/**
	 * Recycles the grid's bitmaps and drops the lists and reply objects. A running upload thread
	 * checks uploadImages for null after its pause and returns instead of starting the next photo.
	 */
	@Override
	protected void onDestroy() {

		// 回收位图
		if (photoGridAdapter != null && photoGridAdapter.getBitmaps() != null
				&& photoGridAdapter.getBitmaps().size() > 0) {
			for (Bitmap bmp : photoGridAdapter.getBitmaps()) {
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
			photoGridAdapter.clearBitmaps();
		}

		// 回收数据
		if (views != null && views.size() > 0) {
			views.clear();
			views = null;
		} else {
			views = null;
		}

		if (imageFiles != null && imageFiles.size() > 0) {
			imageFiles.clear();
			imageFiles = null;
		} else {
			imageFiles = null;
		}

		if (uploadImages != null && uploadImages.size() > 0) {
			uploadImages.clear();
			uploadImages = null;
		} else {
			uploadImages = null;
		}

		prohibitedCrudeMedicine = null;
		imageOrderID = null;

		bytesRead = null;
		photoGridAdapter = null;
		popDialog = null;
		uploadImageCS = null;
		choosePhotoDailog = null;
		uploadImageSC = null;
		productImageSC = null;
		publishProductCS = null;
		publishProductSC = null;
		mScroller = null;
		vPagerAdapter = null;

		recycleGC();
		super.onDestroy();
	}

	/**
	 * Saves the IDs, the slot counter, the photo list and every field's text, so a recreated
	 * screen can resume on the same page. The keys must match those read in
	 * onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LoggerUtil.d("record", "onSaveInstanceState...");
		if (outState != null) {
			outState.putInt("currentIndex", currentIndex);
			outState.putInt("herbsPcaid", herbsPcaid);
			outState.putInt("mbid", mbid);
			outState.putString("mName", mName);
			outState.putInt("proID", proID);
			outState.putString("proID_g", proID_g);
			outState.putInt("storePcaid", storePcaid);
			outState.putInt("unitID", unitID);
			outState.putInt("udImagesPos", udImagesPos);
			outState.putParcelableArrayList("uploadImages",
					(ArrayList<? extends Parcelable>) uploadImages);

			// 第一步页面
			outState.putString("tv_sell_herbs", tv_sell_herbs.getText()
					.toString());
			outState.putString("tv_sell_spec", tv_sell_spec.getText()
					.toString());
			outState.putString("tv_herbs_address", tv_herbs_address.getText()
					.toString());

			// 第二步页面
			outState.putString("et_title", et_title.getText().toString());
			outState.putString("tv_store_address", tv_store_address.getText()
					.toString());
			outState.putString("tv_unit", tv_unit.getText().toString());
			outState.putString("et_store_count", et_store_count.getText()
					.toString());
			outState.putString("et_product_price", et_product_price.getText()
					.toString());
			outState.putString("et_buy_low_count", et_buy_low_count.getText()
					.toString());
			outState.putString("tv_detail", tv_detail.getText().toString());
			outState.putString("tv_unit_first", tv_unit_first.getText()
					.toString());
			outState.putString("tv_unit_second", tv_unit_second.getText()
					.toString());
			outState.putString("tv_unit_third", tv_unit_third.getText()
					.toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the page first, then the IDs and texts. Setting the spec text runs its watcher
		// again, so the filter is reapplied.
		if (savedInstanceState != null) {
			currentIndex = savedInstanceState.getInt("currentIndex");
			publish_view_pager.setCurrentItem(currentIndex);
			herbsPcaid = savedInstanceState.getInt("herbsPcaid");
			mbid = savedInstanceState.getInt("mbid");
			mName = savedInstanceState.getString("mName");
			proID = savedInstanceState.getInt("proID");
			proID_g = savedInstanceState.getString("proID_g");
			storePcaid = savedInstanceState.getInt("storePcaid");
			unitID = savedInstanceState.getInt("unitID");
			udImagesPos = savedInstanceState.getInt("udImagesPos");
			// Replaces uploadImages with the saved list, and udImagesPos is restored alongside it,
			// so the next photo still takes the slot after the last saved one.
			uploadImages = savedInstanceState
					.getParcelableArrayList("uploadImages");

			// 第一步页面
			tv_sell_herbs.setText(savedInstanceState
					.getString("tv_sell_herbs"));
			tv_sell_spec.setText(savedInstanceState.getString("tv_sell_spec"));
			tv_herbs_address.setText(savedInstanceState
					.getString("tv_herbs_address"));

			// 第二步页面
			et_title.setText(savedInstanceState.getString("et_title"));
			tv_store_address.setText(savedInstanceState
					.getString("tv_store_address"));
			tv_unit.setText(savedInstanceState.getString("tv_unit"));
			et_store_count.setText(savedInstanceState
					.getString("et_store_count"));
			et_product_price.setText(savedInstanceState
					.getString("et_product_price"));
			et_buy_low_count.setText(savedInstanceState
					.getString("et_buy_low_count"));
			tv_detail.setText(savedInstanceState.getString("tv_detail"));
			tv_unit_first.setText(savedInstanceState.getString("tv_unit_first"));
			tv_unit_second.setText(savedInstanceState
					.getString("tv_unit_second"));
			tv_unit_third.setText(savedInstanceState.getString("tv_unit_third"));
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

}
