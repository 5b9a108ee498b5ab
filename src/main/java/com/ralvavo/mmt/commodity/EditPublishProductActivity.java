/*
 * Lets a user edit one product SKU's stock, tiered prices and up to four photos, then submit the
 * changes to the server. init reads the SKU from the intent, and loadData fetches the product
 * detail on a worker thread. The reply comes back through handleOtherMessage, and refreshView
 * fills the form and the photo grid from it. New photos are taken or picked into four fixed files
 * and added to uploadImages by pushAddData. On submit, each local photo goes through a chain:
 * autoUpload requests an image ID, the handler reads the file, a worker loop sends it in Base64
 * chunks, and autoUpload runs again for the next photo. Once every photo is marked uploaded,
 * editPublishProduct sends the SKU update. Worker threads write result fields such as
 * productDetailCS, productImageSC and commonEntity before posting a flag, and the handler reads
 * those fields back.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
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
import com.ralvavo.mmt.adapter.EditPhotoGridAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.BounceScrollView;
import com.ralvavo.mmt.common.view.ChoosePhotoDailog;
import com.ralvavo.mmt.common.view.SmileyGridView;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.ProductDetailCS;
import com.ralvavo.mmt.pojo.ProductImageCS;
import com.ralvavo.mmt.pojo.ProductImageSC;
import com.ralvavo.mmt.pojo.ProductPictureDTO;
import com.ralvavo.mmt.pojo.ProductSKUDTO;
import com.ralvavo.mmt.pojo.UpdateProductSkuCS;
import com.ralvavo.mmt.pojo.UploadImage;
import com.ralvavo.mmt.pojo.UploadImageCS;
import com.ralvavo.mmt.pojo.UploadImageSC;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.FileOp;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

/**
 * 商品编辑上架
 */
public class EditPublishProductActivity extends BaseActivity implements InitMethod {

    @ViewInject(id = R.id.title_tv,textId = R.string.edit_publish_product)
    private TextView title_tv;
    @ViewInject(id = R.id.tv_variety_name)
    private TextView tv_variety_name;
    @ViewInject(id=R.id.tv_opt_name)
    private TextView tv_opt_name;
    @ViewInject(id = R.id.tv_spec_name)
    private TextView tv_spec_name;
    @ViewInject(id = R.id.tv_address)
    private TextView tv_address;
    @ViewInject(id = R.id.tv_detail)
    private TextView tv_detail;
    @ViewInject(id = R.id.tv_unit)
    private TextView tv_unit;
    @ViewInject(id=R.id.rl_detail,click = "onClick")
    private RelativeLayout rl_detail;
    @ViewInject(id = R.id.et_units_in_stock)
    private EditText et_units_in_stock;
    @ViewInject(id = R.id.et_range_price1)
    private EditText et_range_price1;
    @ViewInject(id = R.id.et_range_price2)
    private EditText et_range_price2;
    @ViewInject(id = R.id.et_range_price3)
    private EditText et_range_price3;
    /**
     * Each clear button starts hidden. The text watchers set up in findViewById show it only while
     * its field holds text.
     */
    @ViewInject(id=R.id.iv_range_price1_clear,visibility = LinearLayout.GONE,click = "onClick")
    private LinearLayout iv_range_price1_clear;
    @ViewInject(id=R.id.iv_range_price2_clear,visibility = LinearLayout.GONE,click = "onClick")
    private LinearLayout iv_range_price2_clear;
    @ViewInject(id=R.id.iv_range_price3_clear,visibility = LinearLayout.GONE,click = "onClick")
    private LinearLayout iv_range_price3_clear;
    @ViewInject(id=R.id.iv_units_in_stock_clear,visibility = LinearLayout.GONE,click = "onClick")
    private LinearLayout iv_units_in_stock_clear;

    @ViewInject(id = R.id.tv_range_limit1)
    private TextView tv_range_limit1;
    @ViewInject(id = R.id.tv_range_limit2)
    private TextView tv_range_limit2;
    @ViewInject(id = R.id.tv_range_limit3)
    private TextView tv_range_limit3;

    @ViewInject(id=R.id.tv_range_price1_unit)
    private TextView tv_range_price1_unit;
    @ViewInject(id=R.id.tv_range_price2_unit)
    private TextView tv_range_price2_unit;
    @ViewInject(id=R.id.tv_range_price3_unit)
    private TextView tv_range_price3_unit;

    /**
     * The visibility of these tier rows is set by refreshView and read again by submit, which
     * checks prices only for the rows that are visible.
     */
    @ViewInject(id = R.id.layout_range_limit1)
    private LinearLayout layout_range_limit1;
    @ViewInject(id = R.id.layout_range_limit2)
    private LinearLayout layout_range_limit2;
    @ViewInject(id = R.id.layout_range_limit3)
    private LinearLayout layout_range_limit3;

    @ViewInject(id=R.id.btn_edit,click = "onClick")
    private Button btn_edit;

    @ViewInject(id=R.id.iv_add_photo,click = "onClick")
    private ImageView iv_add_photo;
    /**
     * Tapping a grid cell calls imageIemClick, which opens the image editor; its result is handled
     * in onActivityResult under UI_FLAG_SHOW_IMAGE.
     */
    @ViewInject(id = R.id.gv_upload_img, itemClick = "imageIemClick")
    private SmileyGridView gv_upload_img;
    /**
     * The large add-photo area shows while there are no photos. pushAddData and refreshView swap
     * it for ll_top_add_img once the list is non-empty.
     */
    @ViewInject(id=R.id.default_top_add_img,click = "onClick")
    private LinearLayout default_top_add_img;
    @ViewInject(id=R.id.ll_top_add_img,visibility = LinearLayout.GONE)
    private LinearLayout ll_top_add_img;

    /** 活动根布局及其网络加载界面管理 **/
    @ViewInject(id = R.id.mmt_data_loading)
    private RelativeLayout mmt_data_loading;
    @ViewInject(id = R.id.mmt_data_server_error)
    private RelativeLayout mmt_data_server_error;
    @ViewInject(id = R.id.mmt_data_error)
    private RelativeLayout mmt_data_error;
    @ViewInject(id = R.id.bounce_scroll_view)
    private BounceScrollView bounce_scroll_view;
    @ViewInject(id = R.id.mmt_error_retrybtn,click = "onClick")
    private Button mmt_error_retrybtn;

    /**
     * Created lazily by loadPhotoGridAdapter over the shared uploadImages list, so changes to that
     * list appear after notifyDataSetChanged. The upload loop also drives its progress bar through
     * setMax and setProgress.
     */
    private EditPhotoGridAdapter photoGridAdapter;

    /**
     * FLAG_UI_DETAIL and FLAG_UI_UPLOAD_IMAGE are posted as ints and arrive in msg.what.
     * FLAG_UI_PRODUCT_IMAGE and EDIT_PUBLISH_PRODUCT are posted as strings and are parsed from
     * msg.obj.
     */
    private static final int FLAG_UI_DETAIL = 1001;
    private static final int FLAG_UI_PRODUCT_IMAGE = 1003;
    private static final int FLAG_UI_UPLOAD_IMAGE = 1004;
    /**
     * Used as both the request code and the expected result code when opening
     * EditPublishProductImagesActivity.
     */
    private static final int UI_FLAG_SHOW_IMAGE = 1005;

    /**
     * Built once in choosePhoto with its three button handlers; later calls only show or cancel
     * it.
     */
    private ChoosePhotoDailog choosePhotoDailog;

    /**
     * Request codes for onActivityResult. A camera shot comes back as TAKE_BIG_PICTURE and is sent
     * on to crop, which returns as CROP_BIG_PICTURE; a gallery pick is cropped in the same request
     * and returns as CHOOSE_BIG_PICTURE.
     */
    private static final int TAKE_BIG_PICTURE = 1;// 拍摄大图
    private static final int CROP_BIG_PICTURE = 3;// 剪裁大图
    private static final int CHOOSE_BIG_PICTURE = 5;// 选取大图

    /**
     * Written by the loadData worker thread and read by the handler, refreshView and the rl_detail
     * click.
     */
    private ProductDetailCS productDetailCS;
    private ProductImageSC productImageSC;

    /**
     * Four fixed output locations; the camera, crop and gallery intents write the chosen photo
     * into the entry at udImagesPos.
     */
    private List<Uri> imageFiles;
    /**
     * Index into imageFiles for the next photo. addPhoto also uses it as the count of photos held,
     * refusing more once it reaches imageOrderID.length.
     */
    private int udImagesPos;

    private File uploadFile;
    private static final int IO_DEFAULT_BUFFER_SIZE = 50 * 1024;// 定义每次读取流的大小【存放，1024的整数倍】
    private int IO_FIRST_BUFFER_SIZE;//定义第一次基础长度【多退少补，1024的整数倍】
    private int IO_TOTAL_BUFFER_SIZE;//存放文件总长度
    /**
     * The whole file currently being uploaded, read in one go. Each chunk is taken as a slice of
     * this array at the upload position.
     */
    private byte[] bytesRead;
    /**
     * The set of order IDs an image may take; its length of four caps the number of photos.
     */
    private int[] imageOrderID = new int[]{ 1, 2, 3, 4 };
    /**
     * The request object reused across every chunk of one file; its Posotion and TotalSize carry
     * the upload progress between passes.
     */
    private UploadImageCS uploadImageCS;
    private UploadImageSC uploadImageSC;

    private static final int EDIT_PUBLISH_PRODUCT = 2001;

    /**
     * skuID_g is the key sent to fetch the product detail. skuID is matched against SkuItems in
     * refreshView and sent in the update.
     */
    private String skuID_g;
    private int skuID;
    /**
     * Passed through unchanged as IsUpdateState in the SKU update request.
     */
    private boolean isUpdateState;
    /**
     * Compared with put_way to choose the button label and the success message; it is not sent to
     * the server.
     */
    private int optFlag;

    /**
     * Read by submit to avoid starting a second upload chain while chunks are still being sent.
     */
    public boolean uploading;//上传图片状态

    /**
     * The quantity at which the highest visible price tier starts; submit rejects any stock below
     * it.
     */
    private int saveRangeLimit;

    /**
     * All photos in grid order, both those already on the server (isLocal false, isSuccess true)
     * and new local ones that wait to be uploaded.
     */
    private List<UploadImage> uploadImages;
    /**
     * Filled from imageOrderID in init; pushAddData takes the first entry not already used by a
     * photo.
     */
    private List<Integer> orderIds;

    /**
     * Reply to the SKU update, written by the editPublishProduct worker and read by the handler
     * under EDIT_PUBLISH_PRODUCT.
     */
    private CommonEntity commonEntity;

    /**
     * Both are set by refreshView and sent with each image-ID request in autoUpload.
     */
    private int proID;//商品ID
    private String mName;//商品品种名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_publish_product_activity);

        // Sizes the add-photo button as a square of a fifth of the width left after 100 px; for
        // example, a 1080 px screen gives 196 px per side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((screenWidth - 100) / 5,(screenWidth - 100) / 5);
        iv_add_photo.setLayoutParams(params);

        // Only wires the text watchers. The views themselves are injected through the @ViewInject
        // fields.
        findViewById();
        init();
    }

    /**
     * Adds the same watcher to the stock field and to each of the three price fields. Each watcher
     * shows its clear button while the text is non-empty and hides it when the text is empty.
     */
    private void findViewById(){

        /**监听文本内容是否变化**/
        et_units_in_stock.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(s.toString())){
                    iv_units_in_stock_clear.setVisibility(LinearLayout.VISIBLE);
                }else{
                    iv_units_in_stock_clear.setVisibility(LinearLayout.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_range_price1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(s.toString())){
                    iv_range_price1_clear.setVisibility(LinearLayout.VISIBLE);
                }else{
                    iv_range_price1_clear.setVisibility(LinearLayout.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_range_price2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(s.toString())){
                    iv_range_price2_clear.setVisibility(LinearLayout.VISIBLE);
                }else{
                    iv_range_price2_clear.setVisibility(LinearLayout.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_range_price3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(s.toString())){
                    iv_range_price3_clear.setVisibility(LinearLayout.VISIBLE);
                }else{
                    iv_range_price3_clear.setVisibility(LinearLayout.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void init() {
        orderIds = new ArrayList<>();
        imageFiles =  new ArrayList<>();
        // Each new photo is written to the file at udImagesPos. A photo's orderID is chosen
        // separately, from orderIds, in pushAddData.
        imageFiles.add( Uri.parse("file:///sdcard/zycmmt/upload/first.jpg"));
        imageFiles.add( Uri.parse("file:///sdcard/zycmmt/upload/second.jpg"));
        imageFiles.add( Uri.parse("file:///sdcard/zycmmt/upload/third.jpg"));
        imageFiles.add( Uri.parse("file:///sdcard/zycmmt/upload/four.jpg"));

        uploadImages=new ArrayList<>();

        for(int i=0;i<imageOrderID.length;i++){
            orderIds.add( imageOrderID[i]);
        }

        // Without a usable skuID_g, nothing is loaded and the form stays empty.
        if(getIntent()!=null&& Utils.isCheck(getIntent().getStringExtra("skuID_g"))){
            skuID_g=getIntent().getStringExtra("skuID_g");
            skuID=getIntent().getIntExtra("skuID",0);
            isUpdateState=getIntent().getBooleanExtra("isUpdateState",false);
            optFlag=getIntent().getIntExtra("flag", 0);

            // Only changes the button label here; optFlag is used again to choose the success
            // message.
            if(optFlag==EnumInterface.PutwayOrSave.put_way.getData()){
                btn_edit.setText(getString(R.string.put_way));
            }

            LoggerUtil.d("magic", "skuID_g:>>>" + skuID_g + ",skuID:>>" + skuID + ",isUpdateState:>>" + isUpdateState);

            // Shows the loading view in place of the scroll view until the detail reply switches
            // it back.
            setLoadLoadingView(mmt_data_loading, bounce_scroll_view);

            loadData();
        }
    }

    /**
     * Runs the request off the main thread. The result is left in productDetailCS, and the posted
     * FLAG_UI_DETAIL tells the handler to read it; failures are posted through onError with the
     * same flag.
     */
    private void loadData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    productDetailCS=dataReq.getProductDetail(skuID_g);
                    onNext(FLAG_UI_DETAIL);
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(String.valueOf(FLAG_UI_DETAIL));
                }
            }
        }).start();
    }

    /**
     * Does nothing until uploadImages exists. The adapter is created on first use and only
     * refreshed after that, so it always keeps the same list instance.
     */
    private void loadPhotoGridAdapter(){
        if(uploadImages!=null){
            if(photoGridAdapter==null){
                photoGridAdapter = new EditPhotoGridAdapter(this,uploadImages);
                gv_upload_img.setAdapter(photoGridAdapter);
            }else{
                photoGridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks the form in a fixed order and shows only the first failure. The order is: stock
     * present, stock not below saveRangeLimit, a price in every visible tier, prices strictly
     * decreasing by tier, at least two photos, and a cover photo chosen. Passing all of these
     * either starts the upload chain or sends the update directly.
     */
    private void submit(){
        if(!Utils.isCheck(et_units_in_stock.getText().toString())){
            ToastUtil.showToast(this, "请输入库存量");
        }else if(Integer.parseInt(et_units_in_stock.getText().toString())<saveRangeLimit){
            ToastUtil.showToast(this, "库存量只能大于最大销售区间的数量");
        }else if(layout_range_limit1.getVisibility() == View.VISIBLE&&!Utils.isCheck(et_range_price1.getText().toString())){
            ToastUtil.showToast(this, "请输入销售单价!");
        }else if(layout_range_limit2.getVisibility() == View.VISIBLE&&!Utils.isCheck(et_range_price2.getText().toString())){
            ToastUtil.showToast(this, "请输入销售单价!");
        }else if(layout_range_limit3.getVisibility() == View.VISIBLE&&!Utils.isCheck(et_range_price3.getText().toString())){
            ToastUtil.showToast(this, "请输入销售单价!");
        }else if(layout_range_limit1.getVisibility() == View.VISIBLE&&layout_range_limit2.getVisibility() == View.VISIBLE&&Double.parseDouble(et_range_price2.getText().toString())>=Double.parseDouble(et_range_price1.getText().toString())){
            ToastUtil.showToast(this, "后面的销售单价必须小于前面的销售单价!");
        }else if(layout_range_limit1.getVisibility() == View.VISIBLE&&layout_range_limit2.getVisibility() == View.VISIBLE&&layout_range_limit3.getVisibility() == View.VISIBLE&&Double.parseDouble(et_range_price3.getText().toString())>=Double.parseDouble(et_range_price2.getText().toString())){
            ToastUtil.showToast(this, "后面的销售单价必须小于前面的销售单价!");
        }else if(layout_range_limit1.getVisibility() == View.VISIBLE&&layout_range_limit2.getVisibility() == View.VISIBLE&&layout_range_limit3.getVisibility() == View.VISIBLE&&Double.parseDouble(et_range_price3.getText().toString())>=Double.parseDouble(et_range_price1.getText().toString())){
            ToastUtil.showToast(this, "后面的销售单价必须小于前面的销售单价!");
        }else if(uploadImages != null && uploadImages.size()<2){
            ToastUtil.showToast(this, "请至少上传二张商品图片");
        }else{

            // A cover is required whenever there is at least one photo.
            if(uploadImages != null && uploadImages.size()>0){
                boolean cover=false;
                for(UploadImage entity:uploadImages){
                    if(entity.IsDefault){
                        cover=true;
                        break;
                    }
                }
                //说明没有封面
                if(!cover){
                    ToastUtil.showToast(this, "请选择一张商品图片设为封面");
                    return;
                }
            }

            // The progress dialog stays up through the whole chain; it is dismissed by the
            // handler's reply and error branches.
            optDailogShow(getString(R.string.opt_loading), false);

            //如果正在上传图片 稍等提示
            if(uploading){
                ToastUtil.showToast(this, getString(R.string.upload_loading));
            }else{
                //图片未上传一律开始上传图片至服务器端
                if(noUploadImage()!=null&&!noUploadImage().isSuccess){
                    autoUpload();
                }else{
                    editPublishProduct();//直接执行发布
                }
            }
        }
    }

    /**
     * Receives every flag posted by the worker threads and reads the matching result field that
     * the worker has just set.
     */
    @Override
    protected void handleOtherMessage(Message msg) {
        switch (msg.what){
            // Results posted with an int flag arrive in msg.what. Those posted as strings, from
            // autoUpload and editPublishProduct, arrive under MUICode.FLAG_UI_SUC_HASDATA with the flag text in
            // msg.obj and are handled further down.
            case FLAG_UI_DETAIL:
                // Only a MUICode.FLAG_UI_SUC_HASDATA reply fills the form; any other reply that carries a message
                // just shows it.
                if(productDetailCS!=null&&productDetailCS.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA){
                    setLoadResultView(mmt_data_loading, bounce_scroll_view);
                    refreshView();
                }else if (productDetailCS!=null&&productDetailCS.ErrorCode == MUICode.DATA_NO_LOGIN) {//未登录
                    ToastUtil.showToast(this, productDetailCS.ErrorMessage);
                    redirectUserStateForResult(107);
                }else if(productDetailCS!=null){
                    ToastUtil.showToast(this, productDetailCS.ErrorMessage);
                }else{
                    if(detectionUserState()) {
                        ToastUtil.showToast(this, R.string.request_error);
                    }
                }
                break;
            // Starts the chunk loop on a worker thread, using the uploadImageCS, bytesRead and
            // IO_FIRST_BUFFER_SIZE that were prepared under FLAG_UI_PRODUCT_IMAGE.
            case FLAG_UI_UPLOAD_IMAGE:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each pass sends IO_FIRST_BUFFER_SIZE bytes from Posotion, then takes the
                        // position and total from the server's reply. Progress therefore moves
                        // only when the server acknowledges a chunk. Losing the network, an error
                        // reply or an exception ends the loop with the position short of the total,
                        // and the image stays unmarked.
                        while (uploadImageCS.Posotion < uploadImageCS.TotalSize) {
                            try {
                                if (NetworkUtil.isNetworkAvailable(EditPublishProductActivity.this)){
                                    uploading = true;
                                    // Encodes IO_FIRST_BUFFER_SIZE bytes starting at Posotion.
                                    // With a 120000-byte file, the first pass encodes bytes 0 to
                                    // 17599.
                                    uploadImageCS.Stream = Base64.encodeToString(bytesRead, uploadImageCS.Posotion, IO_FIRST_BUFFER_SIZE, Base64.DEFAULT);
                                    uploadImageSC = dataReq.updateImage(uploadImageCS);
                                    if (uploadImageSC != null && uploadImageSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA){
                                        LoggerUtil.d("magic", "result:>>" + uploadImageSC.Data.Position + "," + uploadImageSC.Data.TotalSize + "," + uploadImageSC.Data.MD5);

                                        //设置进度条进度
                                        photoGridAdapter.setMax(uploadImageSC.Data.TotalSize);
                                        photoGridAdapter.setProgress(uploadImageSC.Data.Position);

                                        // The server's reply, not the local count, sets the next
                                        // offset and the total.
                                        uploadImageCS.TotalSize = uploadImageSC.Data.TotalSize;
                                        uploadImageCS.Posotion = uploadImageSC.Data.Position;

                                        // A checksum mismatch is only logged; the loop keeps
                                        // going.
                                        if (!uploadImageSC.Data.MD5.equals(uploadImageCS.MD5)) {
                                            LoggerUtil.d("magic", "文件md5被篡改...");
                                        }
                                        // After the first pass every chunk is a full 51200 bytes.
                                        // Because the first chunk took the remainder, the last one
                                        // ends exactly at the total: 17600 + 51200 + 51200 =
                                        // 120000.
                                        IO_FIRST_BUFFER_SIZE = IO_DEFAULT_BUFFER_SIZE;
                                    } else if (uploadImageSC != null && uploadImageSC.ErrorCode == MUICode.DATA_NO_LOGIN){//未登录
                                        ToastUtil.showToast(EditPublishProductActivity.this, uploadImageSC.ErrorMessage);
                                        redirectUserStateForResult(107);
                                        optDailogDismiss();
                                        break;
                                    }else {
                                        optDailogDismiss();
                                        LoggerUtil.d("magic", "not in......" + uploadImageSC.ErrorMessage);
                                        break;
                                    }
                                } else {
                                    onError();
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                uploading = false;
                                onError();
                                break;
                            }
                        }
                        SystemClock.sleep(800);
                        // A screen closed during the upload has had its lists dropped by onDestroy; it ends here.
                        if (uploadImages == null) {
                            return;
                        }
                        LoggerUtil.d("magic", "image upload success...");

                        //成功就把上传成功的图片设为true
                        if (uploadImageCS.TotalSize == uploadImageCS.Posotion ){
                            noUploadImage().isSuccess=true;

                            photoGridAdapter.setMax(0);
                            photoGridAdapter.setProgress(0);

                            autoUpload();//循环执行
                        }
                        uploading = false;
                        // Sends the update once no photo is left unmarked. When the chain
                        // continues above, this is still false until the last photo is marked.
                        if(allUploadImage()){
                            editPublishProduct();
                        }
                    }
                }).start();
                break;
            // String-posted results arrive here. Their flag is parsed from msg.obj, so a missing
            // or non-numeric obj is ignored.
            case MUICode.FLAG_UI_SUC_HASDATA:
                if(msg.obj!=null&&!"".equals(msg.obj)&&Utils.isCheck(msg.obj.toString())){
                    switch (Integer.parseInt(msg.obj.toString())){
                        case FLAG_UI_PRODUCT_IMAGE:
                            if(productImageSC!=null&& productImageSC.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA){
                                // The server-assigned image ID; the chunk request built below
                                // carries it to tie the chunks to this image.
                                imgID = productImageSC.Data.ImgID;
                                try {
                                    if(noUploadImage()!=null){
                                        File uploadFile = new File(noUploadImage().fileUrl);
                                        if (!uploadFile.exists()) {
                                            ToastUtil.showToast(this, getString(R.string.upload_img_no_exists));
                                            return;
                                        }
                                        LoggerUtil.d("magic", uploadFile.getPath());
                                        FileInputStream in = new FileInputStream(uploadFile);
                                        bytesRead = FileOp.readInputStream(in);
                                        // Works out the first chunk. A file smaller than 51200
                                        // bytes, or one that is an exact multiple of it, is sent
                                        // as one chunk. Otherwise the first chunk is the
                                        // remainder: 120000 % 51200 = 17600.
                                        IO_TOTAL_BUFFER_SIZE=bytesRead.length;
                                        if (IO_TOTAL_BUFFER_SIZE < IO_DEFAULT_BUFFER_SIZE) {
                                            IO_FIRST_BUFFER_SIZE = IO_TOTAL_BUFFER_SIZE;
                                        } else {
                                            if(IO_TOTAL_BUFFER_SIZE%IO_DEFAULT_BUFFER_SIZE==0){
                                                IO_FIRST_BUFFER_SIZE = IO_TOTAL_BUFFER_SIZE;
                                            }else{
                                                IO_FIRST_BUFFER_SIZE = IO_TOTAL_BUFFER_SIZE % IO_DEFAULT_BUFFER_SIZE;
                                            }
                                        }
                                        // A fresh request per file, so the progress of the
                                        // previous file is not carried over.
                                        uploadImageCS = new UploadImageCS();
                                        uploadImageCS.MD5 = Utils.getFileMD5(uploadFile);
                                        LoggerUtil.d("md5","文件MD5:>>>"+uploadImageCS.MD5);
                                        uploadImageCS.FileExt = ".jpg";
                                        uploadImageCS.ImgID = imgID;
                                        uploadImageCS.TotalSize = IO_TOTAL_BUFFER_SIZE;

                                        // Hands over to the FLAG_UI_UPLOAD_IMAGE branch, which
                                        // runs the chunk loop.
                                        onNext(FLAG_UI_UPLOAD_IMAGE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else if(productImageSC!=null&& productImageSC.ErrorCode==MUICode.DATA_NO_LOGIN){//未登录
                                ToastUtil.showToast(this, productImageSC.ErrorMessage);
                                redirectUserStateForResult(107);
                                optDailogDismiss();
                            }else if(productImageSC!=null){
                                ToastUtil.showToast(this, productImageSC.ErrorMessage);
                                optDailogDismiss();
                            }else{
                                if(detectionUserState()) {
                                    ToastUtil.showToast(this, R.string.request_error);
                                }
                            }
                            break;
                        // The reply to editPublishProduct. It ends the progress dialog whatever
                        // the outcome.
                        case EDIT_PUBLISH_PRODUCT:
                            optDailogDismiss();
                            LoggerUtil.d("magic", "submit..." + (commonEntity != null ? commonEntity.ErrorMessage : null));
                            if(commonEntity!=null&&commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA){
                                if(optFlag==EnumInterface.PutwayOrSave.put_way.getData()){
                                    ToastUtil.showToast(this, getString(R.string.product_put_way_success));
                                }else{
                                    ToastUtil.showToast(this, getString(R.string.product_save_success));
                                }
                                //上传成功后，删除本地缓存
                                LoggerUtil.d("magic","删除上传图片的缓存....");
                                // Deletes the local upload files only after the server has
                                // accepted the update, then returns EDIT_PUBLISH_PRODUCT as the
                                // result to the caller.
                                FileOp.delUploadImage();
                                setResultToActivity(EDIT_PUBLISH_PRODUCT);
                            }else if(commonEntity!=null&&commonEntity.ErrorCode == MUICode.DATA_NO_LOGIN){//未登录
                                ToastUtil.showToast(this, commonEntity.ErrorMessage);
                                redirectUserStateForResult(107);
                            }else if(commonEntity!=null){
                                ToastUtil.showToast(this,commonEntity.ErrorMessage);
                            }else{
                                if(detectionUserState()) {
                                    ToastUtil.showToast(this, R.string.request_error);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Switches to the network-error view and ends the progress dialog.
            case 4:
                setLoadNetErrorView(mmt_data_error, mmt_data_loading);
                optDailogDismiss();
                break;
        }
    }

    /**
     * Counts the photos marked uploaded and compares the count with the list size, so an empty
     * list returns true.
     */
    public boolean allUploadImage(){
        int index=0;
        for(UploadImage uImage:uploadImages){
            if(uImage.isSuccess){
                index++;
            }
        }
        return index==uploadImages.size()?true:false;
    }

    /**
     * Copied from the image-ID reply into uploadImageCS.ImgID for the file being sent.
     */
    private int imgID;

	/**
	 * Fills the labels from the detail, then the form for the SKU whose SkuID equals skuID. A tier
	 * with RangeLimit 0 has its row hidden, and rangeLimitIndex counts the tiers that are kept.
	 * The count picks how the range labels are built from RangeLimit1 to RangeLimit3, and which
	 * limit becomes saveRangeLimit. Server pictures with an IMGID above 0 are then added as
	 * already-uploaded entries.
	 */
	private void refreshView(){

        proID = productDetailCS.Data.ProductId;
        mName = productDetailCS.Data.Brand;
        tv_variety_name.setText(productDetailCS.Data.Brand + "");
        tv_spec_name.setText(productDetailCS.Data.Spec + "");
        tv_address.setText(productDetailCS.Data.AreaFrom + "");

        tv_unit.setText(productDetailCS.Data.UnitName + "");
        if(productDetailCS.Data!=null&&productDetailCS.Data.SkuItems!=null&&productDetailCS.Data.SkuItems.size()>0){
            int rangeLimitIndex=0;
            for(ProductSKUDTO skuItem:productDetailCS.Data.SkuItems){
                if(skuItem.SkuID==skuID){
                    if(Utils.isCheck(skuItem.OptName)){
                        tv_opt_name.setText(":"+skuItem.OptName);
                    }
                    et_units_in_stock.setText(skuItem.UnitsInStock + "");

                    if(skuItem.RangeLimit1 == 0){
                        layout_range_limit1.setVisibility(View.GONE);
                    }else{
                        et_range_price1.setText(String.valueOf(skuItem.RangePrice1));
                        tv_range_price1_unit.setText("每"+productDetailCS.Data.UnitName+"售价:");
                        rangeLimitIndex++;
                    }

                    if(skuItem.RangeLimit2 == 0){
                        layout_range_limit2.setVisibility(View.GONE);
                    }else{
                        et_range_price2.setText(String.valueOf( skuItem.RangePrice2));
                        tv_range_price2_unit.setText("每"+productDetailCS.Data.UnitName+"售价:");
                        rangeLimitIndex++;
                    }

                    if(skuItem.RangeLimit3 == 0){
                        layout_range_limit3.setVisibility(View.GONE);
                    }else{
                        et_range_price3.setText(String.valueOf(skuItem.RangePrice3));
                        tv_range_price3_unit.setText("每"+productDetailCS.Data.UnitName+"售价:");
                        rangeLimitIndex++;
                    }

                    if(rangeLimitIndex==1){
                        tv_range_limit1.setText(skuItem.RangeLimit1 + productDetailCS.Data.UnitName+"以上");
                        saveRangeLimit=skuItem.RangeLimit1;
                    }else if(rangeLimitIndex==2){
                        // Limits one apart give a single quantity: limits 1 and 2 show "1" plus
                        // the unit. Limits 1 and 10 show "1 - 9" plus the unit.
                        if(skuItem.RangeLimit2-skuItem.RangeLimit1==1){
                            tv_range_limit1.setText(skuItem.RangeLimit1 + productDetailCS.Data.UnitName);
                        }else{
                            tv_range_limit1.setText(skuItem.RangeLimit1 + " - " + (skuItem.RangeLimit2-1) + productDetailCS.Data.UnitName);
                        }
                        tv_range_limit2.setText(skuItem.RangeLimit2 + productDetailCS.Data.UnitName+"以上");
                        saveRangeLimit=skuItem.RangeLimit2;
                    }else if(rangeLimitIndex==3){
                        // Example with limits 1, 10 and 50: the labels read "1 - 9", "10 - 49" and
                        // "50" plus the unit with "以上", and saveRangeLimit becomes 50.
                        if(skuItem.RangeLimit2-skuItem.RangeLimit1==1){
                            tv_range_limit1.setText(skuItem.RangeLimit1 + productDetailCS.Data.UnitName);
                        }else{
                            tv_range_limit1.setText(skuItem.RangeLimit1 + " - " + (skuItem.RangeLimit2-1) + productDetailCS.Data.UnitName);
                        }
                        if(skuItem.RangeLimit3-skuItem.RangeLimit2==1){
                            tv_range_limit2.setText(skuItem.RangeLimit2 + productDetailCS.Data.UnitName);
                        }else{
                            tv_range_limit2.setText(skuItem.RangeLimit2 + " - " + (skuItem.RangeLimit3-1) + productDetailCS.Data.UnitName);
                        }
                        tv_range_limit3.setText(skuItem.RangeLimit3 + productDetailCS.Data.UnitName+"以上");
                        saveRangeLimit=skuItem.RangeLimit3;
                    }
                    break;
                }
            }
        }

        if(productDetailCS.Data.Pictures!=null&&productDetailCS.Data.Pictures.size()>0){
            for(ProductPictureDTO entity:productDetailCS.Data.Pictures){
                UploadImage uImage=new UploadImage();
                uImage.Thumbnail=entity.Thumbnail;
                uImage.Picture=entity.Picture;
                uImage.IMGID=entity.IMGID;
                uImage.IsDefault=entity.IsDefault;
                uImage.orderID=entity.OrderID;
                uImage.isLocal=false;
                uImage.isSuccess=true;

                // udImagesPos counts only the pictures kept here. With two server pictures, the
                // next new photo goes to imageFiles index 2.
                if(entity.IMGID>0){
                    uploadImages.add(uImage);
                    udImagesPos++;
                }
            }

            loadPhotoGridAdapter();
            // The grid replaces the default add area only when at least one picture was kept.
            if(uploadImages.size()>0){
                ll_top_add_img.setVisibility(View.VISIBLE);
                default_top_add_img.setVisibility(View.GONE);
            }
        }
	}

    /**
     * Switches the error views back to loading before the retry button calls loadData again.
     */
    private void setRetryView(){
        setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, bounce_scroll_view);
    }

    /**
     * Refuses a new photo once udImagesPos reaches the four slots; this also keeps pushAddData
     * from running out of free order IDs.
     */
    private void addPhoto(){
        if(udImagesPos<imageOrderID.length){
            choosePhoto();
        }else{
            ToastUtil.showToast(this,"最多只能上传"+imageOrderID.length+"张图片");
        }
    }

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add_photo:
            addPhoto();
			break;
        case R.id.default_top_add_img:
            addPhoto();
            break;
		case R.id.iv_units_in_stock_clear:
			et_units_in_stock.setText("");
			break;
		case R.id.iv_range_price1_clear:
			et_range_price1.setText("");
			break;
		case R.id.iv_range_price2_clear:
			et_range_price2.setText("");
			break;
		case R.id.iv_range_price3_clear:
			et_range_price3.setText("");
			break;
		case R.id.btn_edit:
			submit();
			break;
		// Reads productDetailCS.Data, so it relies on the detail having loaded.
		case R.id.rl_detail:
            Bundle pBundle=new Bundle();
            pBundle.putString("introduce",productDetailCS.Data.Introduce);
			openActivity(PublishShowDetailActivity.class,pBundle);
			break;
        case R.id.mmt_error_retrybtn:
            setRetryView();
            loadData();
            break;
		}
	}

    /**
     * Returns the first photo, in grid order, that is local and not yet marked uploaded, or null
     * when none is left. The upload chain calls it again at each step, so it keeps returning the
     * same photo until that photo is marked.
     */
    public UploadImage noUploadImage() {
        for(UploadImage uImage:uploadImages){
            if(!uImage.isSuccess&&uImage.isLocal){
                return uImage;
            }
        }
        return null;
    }

    /**
     * The first call builds the dialog and shows it. Later calls show it if it is hidden and
     * cancel it if it is showing.
     */
    private void choosePhoto() {
        if (choosePhotoDailog == null) {
            choosePhotoDailog = new ChoosePhotoDailog(this);
            choosePhotoDailog.setPhotoStateButton("", new ChoosePhotoDailog.OnChooseChangeListener() {
                @Override
                public void onStateChange() {
                    try {
                        if (isMemorySizeAvailableAndroid()) {
                            FileOp.createSDCardDir(Constants.UPLOAD_DIR);
                            LoggerUtil.d("magic", "拍照...");
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full-size photo straight to the slot's file.
                            // onActivityResult then crops that same file.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFiles.get(udImagesPos));
                            startActivityForResult(intent, TAKE_BIG_PICTURE);
                        } else {
                            choosePhotoDailog.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            choosePhotoDailog.setChooseStateButton("", new ChoosePhotoDailog.OnChooseChangeListener() {
                @Override
                public void onStateChange() {
                    try {
                        if (isMemorySizeAvailableAndroid()) {
                            LoggerUtil.d("magic", "从相册中选择...");
                            FileOp.createSDCardDir(Constants.UPLOAD_DIR);
                            // A single request picks and crops to a 1:1, 760 by 760 JPEG written
                            // into the slot's file, so the result returns directly as
                            // CHOOSE_BIG_PICTURE.
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            intent.putExtra("crop", "true");
                            intent.putExtra("aspectX", 1);
                            intent.putExtra("aspectY", 1);
                            intent.putExtra("outputX", 760);
                            intent.putExtra("outputY", 760);
                            intent.putExtra("scale", true);
                            intent.putExtra("return-data", false);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFiles.get(udImagesPos));
                            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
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
            choosePhotoDailog.setCancelStateButton("", new ChoosePhotoDailog.OnChooseChangeListener() {
                @Override
                public void onStateChange() {
                    LoggerUtil.d("magic", "取消...");
                }
            });
            choosePhotoDailog.show();
        } else if (!choosePhotoDailog.isShowing()) {
            choosePhotoDailog.show();
        } else {
            choosePhotoDailog.cancel();
        }
    }

    /**
     * Sends ImgID 0 with the product, the photo's order ID and the brand name to obtain an image
     * ID, then posts FLAG_UI_PRODUCT_IMAGE as a string. When no unmarked local photo is left it
     * does nothing, and that ends the chain.
     */
    private void autoUpload(){
        if(noUploadImage()!=null&&!noUploadImage().isSuccess){
            LoggerUtil.d("magic", "图片顺序：" + noUploadImage().orderID + ",资源地址：" + noUploadImage().fileUrl);
            final ProductImageCS productImageCS = new ProductImageCS();
            productImageCS.ImgID = 0;
            productImageCS.ProductID = proID;
            productImageCS.OrderID = noUploadImage().orderID;
            productImageCS.MName = mName;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        productImageSC = dataReq.editProductImage(productImageCS);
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
	 * Builds the SKU update from the current form on a worker thread. Introduce is sent empty, and
	 * a price field with no text leaves that price unset on the request. The cover is identified
	 * by its orderID, not by its image ID.
	 */
	private void editPublishProduct() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UpdateProductSkuCS updateProductSku = new UpdateProductSkuCS();
					updateProductSku.SkuId = skuID;
					updateProductSku.Introduce = "";
					updateProductSku.UnitsInStock = Integer.parseInt(et_units_in_stock.getText().toString());
					if (Utils.isCheck(et_range_price1.getText().toString()))
						updateProductSku.RangePrice1 = Double.parseDouble(et_range_price1.getText().toString());
					if (Utils.isCheck(et_range_price2.getText().toString()))
						updateProductSku.RangePrice2 = Double.parseDouble(et_range_price2.getText().toString());
					if (Utils.isCheck(et_range_price3.getText().toString()))
						updateProductSku.RangePrice3 = Double.parseDouble(et_range_price3.getText().toString());

                    // If no photo is flagged as cover, DefaultPicId is not set.
                    if (coverUploadImage()!=null){
                        updateProductSku.DefaultPicId= coverUploadImage().orderID;
                    }
					updateProductSku.IsUpdateState = isUpdateState;

                    LoggerUtil.d("magic","图片顺序ID:>>>"+updateProductSku.DefaultPicId);

					commonEntity = dataReq.updateProductSku(updateProductSku);

                    onNext(String.valueOf(EDIT_PUBLISH_PRODUCT));
				} catch (Exception e) {
					e.printStackTrace();
					onError(String.valueOf(EDIT_PUBLISH_PRODUCT));
				}
			}
		}).start();
	}

	/**
	 * Handles three kinds of result: the return from redirectUserStateForResult(107), the photo
	 * editor's edited list, and the camera, crop and gallery flows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 107 && resultCode == 107) {
            LoggerUtil.d("record","no_login...");
            forwardCommodityActivity();
        } else if (requestCode == UI_FLAG_SHOW_IMAGE && resultCode == UI_FLAG_SHOW_IMAGE){
            List<UploadImage> uImages=data.getParcelableArrayListExtra("uploadImages");
            // An empty list back means every photo was removed, so the next photo goes back to the
            // first file.
            if(uImages!=null&&uImages.size()==0){
                uploadImages.clear();
                udImagesPos=0;
            }else if (uImages!=null&&uImages.size()>0) {
                //说明图片内容没有变化
                if(uImages.size()==uploadImages.size()){
                    setCoverView(uImages);
                }else {//表示有删除图片操作存在
                    // The next slot defaults to the new count. If a removed image was local, the
                    // slot becomes that image's own file in imageFiles instead.
                    udImagesPos=uImages.size();

                    // imageDatas holds the positions in uploadImages of the removed entries; they
                    // are read before removal so the isLocal and imageUri checks see the entries
                    // as they were.
                    List<Integer> imageDatas = data.getIntegerArrayListExtra("imageDatas");
                    if (imageDatas != null &&imageDatas.size() > 0){
                        for (Integer item : imageDatas){
                            if (uploadImages.get(item).isLocal){
                                udImagesPos = imageFiles.indexOf(uploadImages.get(item).imageUri);
                                break;
                            }
                        }
                    }
                    LoggerUtil.d("magic","imageDatas:>>"+imageDatas.size());

                    if (imageDatas != null && imageDatas.size() > 0){
                        for(Integer item:imageDatas){
                            uploadImages.remove((int) item);
                            LoggerUtil.d("magic","item:>>"+item);
                        }
                    }

                    setCoverView(uImages);
                }
            }
            loadPhotoGridAdapter();
            LoggerUtil.d("magic","size:>>>"+uImages.size());
        } else {
            // The request codes below are handled only on RESULT_OK, so a cancelled capture or
            // pick adds nothing.
            if (resultCode != RESULT_OK) {
                return;
            }
			switch (requestCode) {
				case TAKE_BIG_PICTURE://相机
					// Crops the captured file in place to 760 by 760; the crop returns as
					// CROP_BIG_PICTURE with the same udImagesPos.
					cropImageUri(imageFiles.get(udImagesPos), 760, 760, CROP_BIG_PICTURE);
					break;
				case CROP_BIG_PICTURE://相机
					if (imageFiles.get(udImagesPos) != null) {
						pushAddData();
                        // Moves to the next file. For example, after a third photo is added, the
                        // size is 3 and the next capture writes to four.jpg.
                        udImagesPos=uploadImages.size();
                        loadPhotoGridAdapter();
					}
					break;
				case CHOOSE_BIG_PICTURE://相册
					if (imageFiles.get(udImagesPos) != null) {
						pushAddData();
                        udImagesPos=uploadImages.size();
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
     * Finds the position of the first photo flagged as cover in the returned list and flags only
     * the entry at that position in uploadImages. If none is flagged, the position equals the
     * returned list's size, so only an entry at that position, if there is one, gets the flag.
     */
    private void setCoverView(List<UploadImage> uImages){
        int index=0;
        for(UploadImage upImage:uImages){
            if(upImage.IsDefault){
                break;
            }
            index++;
        }
        int uindex=0;
        for(UploadImage uImage:uploadImages){
            if(index==uindex){
                uImage.IsDefault=true;
            }else{
                uImage.IsDefault=false;
            }
            uindex++;
        }
    }

    /**
     * Returns the first photo flagged IsDefault, or null when the list is missing or none is
     * flagged.
     */
    public UploadImage coverUploadImage() {
        if(uploadImages!=null){
            for(UploadImage uImage:uploadImages){
                if(uImage.IsDefault){
                    return uImage;
                }
            }
        }
        return null;
    }

	/**
	 * Adds the photo just written at udImagesPos as a local, not-yet-uploaded entry with the
	 * lowest free order ID. For example, photos holding order IDs 1 and 3 leave 2 and 4 free, so
	 * the new entry gets 2. The first photo added to an empty list becomes the cover.
	 */
	private void pushAddData() {
		Map<Integer,Integer> maps=new HashMap<>();
		for(UploadImage uImage : uploadImages){
			maps.put(uImage.orderID,uImage.orderID);
		}

		List<Integer> nomaps = new ArrayList<>();
		for(Integer i:orderIds){
			if(!maps.containsKey(i)){
				nomaps.add(i);
			}
		}
		UploadImage uploadImage=new UploadImage();
		uploadImage.fileUrl=imageFiles.get(udImagesPos).getPath();
		uploadImage.imageUri=imageFiles.get(udImagesPos);
		uploadImage.valUri[0]=uploadImage.imageUri;
        uploadImage.orderID=Integer.parseInt(nomaps.get(0).toString());
		uploadImage.isSuccess=false;
		uploadImage.isLocal = true;
		uploadImage.IsDefault=uploadImages.size()==0?true:false;

		uploadImages.add(uploadImage);

		ll_top_add_img.setVisibility(View.VISIBLE);
		default_top_add_img.setVisibility(View.GONE);
	}

    /**
     * Passes the whole photo list and the tapped position to the editor; the edited list comes
     * back under UI_FLAG_SHOW_IMAGE.
     */
    public void imageIemClick(AdapterView<?> parent, View view, int position, long id) {
        UploadImage entity=(UploadImage)parent.getAdapter().getItem(position);
        if(entity!=null){
            Bundle pBundle=new Bundle();
            // The cast holds because init creates uploadImages as an ArrayList.
            pBundle.putParcelableArrayList("uploadImages",(ArrayList<? extends Parcelable>)uploadImages);
            pBundle.putInt("position",position);
            openForResultActivity(EditPublishProductImagesActivity.class,pBundle,UI_FLAG_SHOW_IMAGE);
        }
    }

    @Override
    protected void onDestroy() {
        // Recycles the adapter's bitmaps before the adapter reference is dropped, skipping any
        // that are already recycled.
        if(photoGridAdapter != null && photoGridAdapter.getBitmaps() != null && photoGridAdapter.getBitmaps().size()>0){
            for(Bitmap bmp : photoGridAdapter.getBitmaps()){
                if(bmp!=null && !bmp.isRecycled()){
                    bmp.recycle();
                }
            }
            photoGridAdapter.clearBitmaps();
        }
        // An upload thread may still be running after this. It checks uploadImages for null once
        // its loop ends.
        productDetailCS=null;
        photoGridAdapter=null;
        choosePhotoDailog=null;
        uploadFile=null;
        uploadImageCS=null;
        bytesRead=null;
        imageOrderID=null;
        commonEntity=null;
        productImageSC=null;
        uploadImageSC=null;

        if(imageFiles!=null&&imageFiles.size()>0){
            imageFiles.clear();
            imageFiles=null;
        }else{
            imageFiles = null;
        }

        if(uploadImages!=null&&uploadImages.size()>0){
            uploadImages.clear();
            uploadImages=null;
        }else{
            uploadImages=null;
        }

        if(orderIds!=null&&orderIds.size()>0){
            orderIds.clear();
            orderIds=null;
        }else{
            orderIds=null;
        }

        recycleGC();
        super.onDestroy();
    }

    /**
     * Saves only the visible texts of the labels and input fields, keyed by their view names.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LoggerUtil.d("record","onSaveInstanceState...");
        if(outState!=null){
            outState.putString("tv_variety_name",tv_variety_name.getText().toString());
            outState.putString("tv_spec_name",tv_spec_name.getText().toString());
            outState.putString("tv_address",tv_address.getText().toString());
            outState.putString("tv_detail",tv_detail.getText().toString());
            outState.putString("et_units_in_stock",et_units_in_stock.getText().toString());
            outState.putString("tv_range_limit1",tv_range_limit1.getText().toString());
            outState.putString("et_range_price1",et_range_price1.getText().toString());
            outState.putString("tv_range_limit2",tv_range_limit2.getText().toString());
            outState.putString("et_range_price2",et_range_price2.getText().toString());
            outState.putString("tv_range_limit3",tv_range_limit3.getText().toString());
            outState.putString("et_range_price3",et_range_price3.getText().toString());
        }
    }

    /**
     * Puts the saved texts back under the same keys used in onSaveInstanceState. The SKU values
     * are only logged here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LoggerUtil.d("record","onRestoreInstanceState...");
        if(savedInstanceState!=null){
            tv_variety_name.setText(savedInstanceState.getString("tv_variety_name"));
            tv_spec_name.setText(savedInstanceState.getString("tv_spec_name"));
            tv_address.setText(savedInstanceState.getString("tv_address"));
            tv_detail.setText(savedInstanceState.getString("tv_detail"));
            et_units_in_stock.setText(savedInstanceState.getString("et_units_in_stock"));
            tv_range_limit1.setText(savedInstanceState.getString("tv_range_limit1"));
            et_range_price1.setText(savedInstanceState.getString("et_range_price1"));
            tv_range_limit2.setText(savedInstanceState.getString("tv_range_limit2"));
            et_range_price2.setText(savedInstanceState.getString("et_range_price2"));
            tv_range_limit3.setText(savedInstanceState.getString("tv_range_limit3"));
            et_range_price3.setText(savedInstanceState.getString("et_range_price3"));

            LoggerUtil.d("record", "skuID_g:>>" + skuID_g);
            LoggerUtil.d("record", "skuID:>>" + skuID);
            LoggerUtil.d("record", "isUpdateState:>>" + isUpdateState);
            LoggerUtil.d("record", "optFlag:>>" + optFlag);
        }
    }
}
