/*
 * Shows an existing product, fetched by the skuID_g intent extra, and lets the user change its
 * pictures and publish it again. Loading the detail, registering each new image, sending image
 * chunks and the final republish each run on a worker thread. Each thread stores its reply in a
 * field and then posts a flag that handleOtherMessage reads. The picture list uploadImages is
 * shared by the grid adapter, the image editor screen and the upload code: server pictures count
 * as uploaded, while local ones wait. Submitting uploads each local image in turn, first
 * registering it and then sending its chunks, and republishes once every item is marked uploaded.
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
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.EditRePublishPhotoGridAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.BounceScrollView;
import com.ralvavo.mmt.common.view.ChoosePhotoDailog;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.common.view.SmileyGridView;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.ProductDetailCS;
import com.ralvavo.mmt.pojo.ProductImageCS;
import com.ralvavo.mmt.pojo.ProductImageSC;
import com.ralvavo.mmt.pojo.ProductPictureDTO;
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
 * <p>重新发布商品</p>
 */
public class RepublishProductActivity extends BaseActivity implements InitMethod {
    /**
     * Chunk length in bytes for the image upload: 51200 = 50 × 1024. Every chunk after the first
     * is this long.
     */
    private static final int IO_DEFAULT_BUFFER_SIZE = 51200;
    /**
     * Request code for the camera capture. Its result starts a crop that returns with
     * CROP_BIG_PICTURE.
     */
    private final static int TAKE_BIG_PICTURE = 0x001;

    private final static int CROP_BIG_PICTURE = 0x003;

    /**
     * Request code for the gallery pick, which asks the picker to crop and write straight into the
     * slot file.
     */
    private final static int CHOOSE_BIG_PICTURE = 0x005;

    /**
     * Posted through onNext(int), so handleOtherMessage sees it as msg.what once productDetailCS
     * is set.
     */
    private final static int FLAG_UI_DETAIL = 0x3E9;

    /**
     * Posted as a string after editProductImage returns. It starts reading the pending image file.
     */
    private final static int FLAG_UI_PRODUCT_IMAGE = 0x3EB;

    /**
     * Posted as msg.what to start the thread that sends chunks for the image prepared under
     * FLAG_UI_PRODUCT_IMAGE.
     */
    private final static int FLAG_UI_UPLOAD_IMAGE = 0x3EC;

    /**
     * Used as both request and result code for EditPublishProductImagesActivity. onActivityResult
     * acts only when both match.
     */
    private final static int UI_FLAG_SHOW_IMAGE = 0x3ED;
    /**重新发布**/
    private final static int RE_PUBLISH_PRODUCT = 0x7D1;
    /**
     * Resized in onCreate to a square one fifth of the usable screen width.
     */
    @ViewInject(id = R.id.iv_add_photo, click = "onClick")
    private ImageView iv_add_photo;
    /**详情视图**/
    @ViewInject(id = R.id.rl_detail, click = "onClick")
    private RelativeLayout rl_detail;
    /**第一个图片**/
    @ViewInject(id = R.id.ll_top_add_img, visibility = View.GONE)
    private LinearLayout ll_top_add_img;
    /**add img**/
    @ViewInject(id = R.id.default_top_add_img, click = "onClick")
    private LinearLayout default_top_add_img;
    /**list images**/
    @ViewInject(id = R.id.gv_upload_img, itemClick = "imageIemClick")
    private SmileyGridView gv_upload_img;
    /**详情内容**/
    @ViewInject(id = R.id.tv_detail)
    private TextView tv_detail;
    /**品种名称**/
    @ViewInject(id = R.id.tv_variety_name)
    private TextView tv_variety_name;
    /**规格名称**/
    @ViewInject(id = R.id.tv_spec_name)
    private TextView tv_spec_name;
    /**地址**/
    @ViewInject(id = R.id.tv_address)
    private TextView tv_address;
    /**标题**/
    @ViewInject(id = R.id.title_tv, textId = R.string.tv_reset_publish)
    private TextView title_tv;
    /**
     * 重试
     */
    @ViewInject(id = R.id.mmt_data_error)
    private RelativeLayout mmt_data_error;
    /**
     * The state views from here down are swapped by the inherited setLoad…View and setRetryView
     * helpers, together with bounce_scroll_view.
     */
    @ViewInject(id = R.id.mmt_data_server_error)
    private RelativeLayout mmt_data_server_error;
    @ViewInject(id = R.id.mmt_data_loading)
    private RelativeLayout mmt_data_loading;
    @ViewInject(click = "onClick", id = R.id.mmt_error_retrybtn)
    private Button mmt_error_retrybtn;
    /**滚动视图**/
    @ViewInject(id = R.id.bounce_scroll_view)
    private BounceScrollView bounce_scroll_view;
    /**重新发布按钮**/
    @ViewInject(id = R.id.btn_re_publish, click = "onClick")
    private Button btn_re_publish;
    /**检验货源详情**/
    private ProductDetailCS productDetailCS;
    /**
     * Created on first use in choosePhoto and kept. Later calls only show or cancel it.
     */
    private ChoosePhotoDailog choosePhotoDailog;
    /**
     * Has two roles. It is the index into imageFiles for the next capture or pick, and addPhoto
     * compares it with imageOrderID.length as the image count. refreshView, the crop and pick
     * results and the editor result all move it.
     */
    private int udImagesPos;
    /**
     * The one list behind the grid adapter, the editor screen and the upload chain. It is mutated
     * in place, never replaced, because the adapter holds this same instance.
     */
    private List<UploadImage> uploadImages;
    private EditRePublishPhotoGridAdapter photoGridAdapter;
    /**
     * Four slots. Its length caps how many pictures a product can have, and its values seed
     * orderIds.
     */
    private int[] imageOrderID = {1, 2, 3, 4};
    /**
     * The candidate order IDs 1 to 4. pushAddData gives a new image the first one no listed image
     * holds.
     */
    private List<Integer> orderIds;
    /**
     * Four fixed file URIs, one per slot. Camera and picker output is written to the one at
     * udImagesPos.
     */
    private List<Uri> imageFiles;
    private String skuID_g;
    private PromptDialog popDialog;
    /**
     * Taken from the loaded detail and sent with every image registration and with the republish
     * request.
     */
    private int proID;
    private String mName;
    /**拍照上传文件**/
    private File uploadFile;
    /**
     * The whole content of the image being uploaded. Chunks are Base64-encoded slices of it.
     */
    private byte[] bytesRead;
    /**首次上传的分块大小**/
    private int IO_FIRST_BUFFER_SIZE;
    /**总长度**/
    private int IO_TOTAL_BUFFER_SIZE;
    /**
     * One request object reused for every chunk of an image. Its Posotion and TotalSize are
     * overwritten from each reply.
     */
    private UploadImageCS uploadImageCS;
    private UploadImageSC uploadImageSC;
    /**
     * Written by the autoUpload thread and read in handleOtherMessage after FLAG_UI_PRODUCT_IMAGE
     * arrives.
     */
    private ProductImageSC productImageSC;
    /**
     * The ImgID returned when an image is registered. It is copied into the chunk request so the
     * server can tie the chunks to it.
     */
    private int imgID;
    /**
     * The orderID of the cover picture, sent when republishing. It keeps its last value (0 at
     * start) if no cover is found.
     */
    private int defaultPicId;
    private CommonEntity commonEntity;
    /**
     * True while the chunk thread is sending. submit refuses to start another round while it is
     * set.
     */
    public boolean uploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.re_publish_product_activity);
        // Worked size: with screenWidth 1080 the add button is (1080 - 100) / 5 = 196 pixels
        // square.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((screenWidth - 100) / 5, (screenWidth - 100) / 5);
        iv_add_photo.setLayoutParams(params);
        init();
    }

    @Override
    public void init() {
        // The lists are built before any load, so the later callbacks and onDestroy always find
        // them.
        orderIds = new ArrayList<Integer>();
        imageFiles = new ArrayList<Uri>();
        // Slot index 0 to 3 maps to these four files. Two local pictures never share a file unless
        // udImagesPos points to one still in use.
        imageFiles.add(Uri.parse("file:///sdcard/zycmmt/upload/" + "first.jpg"));
        imageFiles.add(Uri.parse("file:///sdcard/zycmmt/upload/" + "second.jpg"));
        imageFiles.add(Uri.parse("file:///sdcard/zycmmt/upload/" + "third.jpg"));
        imageFiles.add(Uri.parse("file:///sdcard/zycmmt/upload/" + "four.jpg"));
        uploadImages = new ArrayList<UploadImage>();
        // Copies the four slot values into a mutable list for pushAddData's lookup.
        for (int i = 0; i < imageOrderID.length; i++) {
            orderIds.add(imageOrderID[i]);
        }
        // Loading starts only when the intent carries a skuID_g that passes Utils.isCheck.
        // Otherwise the screen stays empty and the detail fields stay null.
        if (getIntent() != null && Utils.isCheck(getIntent().getStringExtra("skuID_g"))) {
            skuID_g = getIntent().getStringExtra("skuID_g");
            /**显示加载动画**/
            setLoadLoadingView(mmt_data_loading, bounce_scroll_view);
            loadData();
        }
    }

    /**获取商品详情**/
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The field is assigned before the flag is posted, so the handler reads the
                    // new reply.
                    productDetailCS = dataReq.getProductDetail(skuID_g);
                    onNext(FLAG_UI_DETAIL);
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(String.valueOf(FLAG_UI_DETAIL));
                }
            }
        }).start();
    }

    /**加载图片Adapter**/
    private void loadPhotoGridAdapter() {
        // The first call builds the adapter on the shared list. Later calls only refresh it, which
        // relies on uploadImages being the same instance.
        if (uploadImages != null) {
            if (photoGridAdapter == null) {
                photoGridAdapter = new EditRePublishPhotoGridAdapter(this, uploadImages);
                gv_upload_img.setAdapter(photoGridAdapter);
            } else {
                photoGridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks the picture rules, then either starts uploading pending local images or republishes
     * at once when nothing is pending.
     */
    private void submit() {
        // At least two pictures are needed. For example, one picture or an empty list shows this
        // toast and stops.
        if (uploadImages != null && uploadImages.size() < 2) {
            ToastUtil.showToast(this, "请至少上传二张商品图片");
            return;
        } else if (uploadImages != null && uploadImages.size() > 0) {
            // One picture must be flagged as cover. pushAddData and setCoverView are what set the
            // flag.
            boolean cover = false;
            for (UploadImage entity : uploadImages) {
                if (entity.IsDefault) {
                    cover = true;
                    break;
                }
            }
            if (!cover) {
                ToastUtil.showToast(this, "请选择一张商品图片设为封面");
                return;
            }
        }
        optDailogShow(getString(R.string.release_loading), false);
        if (uploading) {
            ToastUtil.showToast(this, getString(R.string.upload_loading));
            return;
        }
        // A local image not yet uploaded starts the upload chain, which republishes when it ends.
        // Otherwise the product is republished directly.
        if (noUploadImage() != null && !noUploadImage().isSuccess) {
            autoUpload();
        } else {
            republishProduct();
        }
    }

    @Override
    protected void handleOtherMessage(Message msg) {
        // FLAG_UI_DETAIL and FLAG_UI_UPLOAD_IMAGE arrive as the message code itself.
        // FLAG_UI_PRODUCT_IMAGE and RE_PUBLISH_PRODUCT arrive as the obj string of a MUICode.FLAG_UI_SUC_HASDATA
        // message, because their threads pass the flag through String.valueOf.
        switch (msg.what) {
            /**网络错误**/
            case 4:
                // Shows the network error view in place of the loading view and closes any
                // progress dialog left open by submit.
                setLoadNetErrorView(mmt_data_error, mmt_data_loading);
                optDailogDismiss();
                break;
            case FLAG_UI_DETAIL:
                /**MUICode.FLAG_UI_SUC_HASDATA：请求成功，MUICode.DATA_NO_LOGIN：登录失效**/
                if (productDetailCS != null && productDetailCS.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                    setLoadResultView(mmt_data_loading, bounce_scroll_view);
                    refreshView();
                } else if (productDetailCS != null && productDetailCS.ErrorCode == MUICode.DATA_NO_LOGIN) {
                    ToastUtil.showToast(this, productDetailCS.ErrorMessage);
                    redirectUserStateForResult(107);
                } else if (productDetailCS != null) {
                    ToastUtil.showToast(this, productDetailCS.ErrorMessage);
                } else if (detectionUserState()) {
                    ToastUtil.showToast(this, R.string.request_error);
                }
                break;
            // The chunk loop runs on its own thread so the waiting network calls stay off the
            // handler.
            case FLAG_UI_UPLOAD_IMAGE:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each pass sends one chunk. A success reply goes round again. Finishing, no
                        // network, an error reply or an exception falls through to the break below.
                        for (; ; ) {
                            /**执行上传事件**/
                            if (uploadImageCS.Posotion < uploadImageCS.TotalSize) {
                                try {
                                    if (NetworkUtil.isNetworkAvailable(RepublishProductActivity.this)) {
                                        uploading = true;
                                        // Encodes the slice that starts at Posotion. Example: for
                                        // a 120000-byte file the first slice is bytes 0 to 17599
                                        // (17600 bytes), and each later slice is 51200 bytes.
                                        uploadImageCS.Stream = Base64.encodeToString(bytesRead, uploadImageCS.Posotion, IO_FIRST_BUFFER_SIZE, Base64.DEFAULT);
                                        uploadImageSC = dataReq.updateImage(uploadImageCS);
                                        if (uploadImageSC != null && uploadImageSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                                            LoggerUtil.d("magic", "result:>>" + uploadImageSC.Data.Position + "," + uploadImageSC.Data.TotalSize + "," + uploadImageSC.Data.MD5);
                                            // Progress is shown on the grid with the server's
                                            // counts, so the bar follows what the server reports
                                            // it has received.
                                            photoGridAdapter.setMax(uploadImageSC.Data.TotalSize);
                                            photoGridAdapter.setProgress(uploadImageSC.Data.Position);

                                            // The next chunk starts where the server says it
                                            // stands, not where the client believes it is.
                                            uploadImageCS.TotalSize = uploadImageSC.Data.TotalSize;
                                            uploadImageCS.Posotion = uploadImageSC.Data.Position;

                                            // A digest that differs from the local one is only
                                            // logged. The upload carries on.
                                            if (!uploadImageSC.Data.MD5.equals(uploadImageCS.MD5)) {
                                                LoggerUtil.d("magic", "文件md5被篡改...");
                                            }
                                            // Only the first chunk uses the remainder length. From
                                            // here on each chunk is a full 51200 bytes.
                                            IO_FIRST_BUFFER_SIZE = IO_DEFAULT_BUFFER_SIZE;
                                            continue;
                                        } else if (uploadImageSC != null && uploadImageSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
                                            ToastUtil.showToast(RepublishProductActivity.this, uploadImageSC.ErrorMessage);
                                            redirectUserStateForResult(107);
                                            optDailogDismiss();
                                        } else {
                                            optDailogDismiss();
                                            LoggerUtil.d("magic", "not in......" + uploadImageSC.ErrorMessage);
                                        }
                                    } else {
                                        // Without a network no chunk is sent. The dialog closes
                                        // and the loop ends after the pause below.
                                        optDailogDismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    uploading = false;
                                    onError();
                                }
                            }
                            /**上传结束、无网络或登录失效时结束循环**/
                            SystemClock.sleep(800);
                            // A screen closed during the upload has had its lists dropped by onDestroy; it ends here.
                            if (uploadImages == null) {
                                return;
                            }
                            LoggerUtil.d("magic", "image upload success...");
                            // Equal counts mean the image is fully received. noUploadImage still
                            // returns this same image here because it is not yet flagged. Flagging
                            // it lets autoUpload move on to the next pending one, if any.
                            if (uploadImageCS.TotalSize == uploadImageCS.Posotion) {
                                noUploadImage().isSuccess = true;
                                photoGridAdapter.setMax(0);
                                photoGridAdapter.setProgress(0);
                                autoUpload();
                            }
                            uploading = false;
                            // True only once every item, remote or local, is flagged uploaded. It
                            // then triggers the final republish.
                            if (allUploadImage()) {
                                republishProduct();
                            }
                            break;
                        }
                    }
                }).start();
                break;
            /**请求成功，obj为请求标识**/
            case MUICode.FLAG_UI_SUC_HASDATA:
                // Flags sent with onNext(String) arrive as text in obj and are parsed back to an
                // int to choose the branch.
                if (msg.obj != null && !"".equals(msg.obj) && Utils.isCheck(msg.obj.toString())) {
                    switch (Integer.parseInt(msg.obj.toString())) {
                        case FLAG_UI_PRODUCT_IMAGE:
                            if (productImageSC != null && productImageSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                                // The ImgID from registration is kept for the chunk request built
                                // below.
                                imgID = productImageSC.Data.ImgID;
                                /**执行上传**/
                                try {
                                    if (noUploadImage() != null) {
                                        /**组装Md5数据**/
                                        File uploadFile = new File(noUploadImage().fileUrl);
                                        if (!uploadFile.exists()) {
                                            ToastUtil.showToast(this, getString(R.string.upload_img_no_exists));
                                            return;
                                        }
                                        LoggerUtil.d("magic", uploadFile.getPath());
                                        FileInputStream fileInputStream = new FileInputStream(uploadFile);
                                        // The whole file is read into memory once. All chunks are
                                        // taken from this array.
                                        bytesRead = FileOp.readInputStream(fileInputStream);
                                        IO_TOTAL_BUFFER_SIZE = bytesRead.length;
                                        // Worked first-chunk sizes: 30000 bytes gives 30000 (one
                                        // chunk). 102400, an exact multiple of 51200, gives the
                                        // whole 102400 in one chunk. 120000 gives 120000 % 51200 =
                                        // 17600, then two chunks of 51200.
                                        if (IO_TOTAL_BUFFER_SIZE < IO_DEFAULT_BUFFER_SIZE) {
                                            IO_FIRST_BUFFER_SIZE = IO_TOTAL_BUFFER_SIZE;
                                        } else {
                                            if (IO_TOTAL_BUFFER_SIZE % IO_DEFAULT_BUFFER_SIZE == 0) {
                                                IO_FIRST_BUFFER_SIZE = IO_TOTAL_BUFFER_SIZE;
                                            } else {
                                                IO_FIRST_BUFFER_SIZE = IO_TOTAL_BUFFER_SIZE % IO_DEFAULT_BUFFER_SIZE;
                                            }
                                        }
                                        // A fresh request per image, with the file digest,
                                        // extension, registered ImgID and total size. The chunk
                                        // thread fills in Stream and moves Posotion.
                                        uploadImageCS = new UploadImageCS();
                                        uploadImageCS.MD5 = Utils.getFileMD5(uploadFile);
                                        LoggerUtil.d("md5", "文件MD5:>>>" + uploadImageCS.MD5);
                                        uploadImageCS.FileExt = ".jpg";
                                        uploadImageCS.ImgID = imgID;
                                        uploadImageCS.TotalSize = IO_TOTAL_BUFFER_SIZE;
                                        // Posting the flag as msg.what starts the chunk thread,
                                        // and only after every request field above is set.
                                        onNext(FLAG_UI_UPLOAD_IMAGE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else if (productImageSC != null && productImageSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
                                ToastUtil.showToast(this, productImageSC.ErrorMessage);
                                redirectUserStateForResult(107);
                                optDailogDismiss();
                            } else if (productImageSC != null) {
                                ToastUtil.showToast(this, productImageSC.ErrorMessage);
                                optDailogDismiss();
                            } else if (detectionUserState()) {
                                ToastUtil.showToast(this, R.string.request_error);
                            }
                            break;
                        case RE_PUBLISH_PRODUCT:
                            // The republish reply ends the submit flow, so the progress dialog
                            // closes on every outcome.
                            optDailogDismiss();
                            LoggerUtil.d("magic", "submit..." + (commonEntity != null ? commonEntity.ErrorMessage : null));
                            if (commonEntity != null && commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                                ToastUtil.showToast(this, getString(R.string.product_release_success));
                                /**删除所有图片**/
                                LoggerUtil.d("magic", "删除上传图片的缓存....");
                                // After a successful republish the captured files in the upload
                                // folder are no longer needed.
                                FileOp.delUploadImage();
                                /**发布成功继续**/
                                setResultToActivity(RE_PUBLISH_PRODUCT);
                            } else if (commonEntity != null && commonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
                                ToastUtil.showToast(this, commonEntity.ErrorMessage);
                                redirectUserStateForResult(107);
                            } else if (commonEntity != null) {
                                ToastUtil.showToast(this, commonEntity.ErrorMessage);
                            } else if (detectionUserState()) {
                                ToastUtil.showToast(this, R.string.request_error);
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Counts flagged items and compares the count with the list size. An empty list gives 0 == 0,
     * which is true.
     */
    public boolean allUploadImage() {
        int index = 0;
        for (UploadImage uImage : uploadImages) {
            if (uImage.isSuccess) {
                index++;
            }
        }
        return index == uploadImages.size();
    }


    /**
     * Copies the loaded detail into the views and turns its pictures into uploadImages entries
     * marked remote and already uploaded.
     */
    private void refreshView() {
        proID = productDetailCS.Data.ProductId;
        mName = productDetailCS.Data.Brand;
        /**品种**/
        tv_variety_name.setText(productDetailCS.Data.Brand);
        /**规格**/
        tv_spec_name.setText(productDetailCS.Data.Spec);
        /**地址**/
        tv_address.setText(productDetailCS.Data.AreaFrom);
        if (productDetailCS.Data.Pictures != null && productDetailCS.Data.Pictures.size() > 0) {
            for (ProductPictureDTO entity : productDetailCS.Data.Pictures) {
                UploadImage uImage = new UploadImage();
                uImage.Thumbnail = entity.Thumbnail;
                uImage.Picture = entity.Picture;
                uImage.IMGID = entity.IMGID;
                uImage.IsDefault = entity.IsDefault;
                uImage.orderID = entity.OrderID;
                uImage.isLocal = false;
                uImage.isSuccess = true;
                // Pictures with an IMGID of 0 or less are skipped. udImagesPos counts only kept
                // ones: for example, three pictures with one IMGID of 0 leave it at 2.
                if (entity.IMGID > 0) {
                    uploadImages.add(uImage);
                    udImagesPos++;
                }
                LoggerUtil.d("magic", "orderID:>>>>>>" + uImage.orderID);
            }
            loadPhotoGridAdapter();
            // Once any picture exists, the large empty add area gives way to the grid row with the
            // small add button.
            if (uploadImages.size() > 0) {
                ll_top_add_img.setVisibility(View.VISIBLE);
                default_top_add_img.setVisibility(View.GONE);
            }
        }
    }

    private void setRetryView() {
        setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, bounce_scroll_view);
    }

    /**
     * With four pictures (udImagesPos == 4) the chooser is not opened and a limit toast shows
     * instead.
     */
    private void addPhoto() {
        if (udImagesPos < imageOrderID.length) {
            choosePhoto();
        } else {
            ToastUtil.showToast(this, "最多只能上传" + imageOrderID.length + "张图片");
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_re_publish:
                /**重新发布**/
                submit();
                break;
            case R.id.default_top_add_img:
                addPhoto();
                break;
            // Opens the read-only introduction screen with the text from the loaded detail.
            case R.id.rl_detail:
                Bundle pBundle = new Bundle();
                pBundle.putString("introduce", productDetailCS.Data.Introduce);
                openActivity(PublishShowDetailActivity.class, pBundle);
                break;
            case R.id.iv_add_photo:
                addPhoto();
                break;
            case R.id.mmt_error_retrybtn:
                // Switches back to the loading view before fetching the detail again.
                setRetryView();
                loadData();
                break;
        }
    }

    /**
     * Returns the first local picture not yet uploaded, in list order, or null. Remote pictures
     * are never returned because refreshView flags them as uploaded.
     */
    public UploadImage noUploadImage() {
        for (UploadImage image : uploadImages) {
            if (!image.isSuccess && image.isLocal) {
                return image;
            }
        }
        return null;
    }

    /**
     * The dialog's three actions are wired once. A later call shows it when hidden and cancels it
     * when showing.
     */
    private void choosePhoto() {
        if (choosePhotoDailog == null) {
            choosePhotoDailog = new ChoosePhotoDailog(this);
            choosePhotoDailog.setPhotoStateButton("", (new ChoosePhotoDailog.OnChooseChangeListener() {
                @Override
                public void onStateChange() {
                    try {
                        // Camera and picker start only when isMemorySizeAvailableAndroid allows
                        // it. Otherwise the dialog just closes.
                        if (isMemorySizeAvailableAndroid()) {
                            /**拍照**/
                            FileOp.createSDCardDir(Constants.UPLOAD_DIR);
                            LoggerUtil.d("magic", "拍照...");
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full image into the current slot file.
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
            }));
            choosePhotoDailog.setChooseStateButton("", new ChoosePhotoDailog.OnChooseChangeListener() {
                @Override
                public void onStateChange() {
                    try {
                        if (isMemorySizeAvailableAndroid()) {
                            LoggerUtil.d("magic", "从相册中选择...");
                            FileOp.createSDCardDir(Constants.UPLOAD_DIR);
                            // The crop extras ask the picker for a 1:1 crop scaled to 760×760. It
                            // is written as JPEG to the slot file instead of being returned as
                            // data, because return-data is false.
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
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
     * Registers the next pending local image with editProductImage. The reply comes back through
     * FLAG_UI_PRODUCT_IMAGE, which reads the file and starts its chunks. Nothing happens when no
     * image is pending, which is how the chain ends.
     */
    private void autoUpload() {
        if (noUploadImage() != null && !noUploadImage().isSuccess) {
            LoggerUtil.d("magic", "图片顺序：" + noUploadImage().orderID + ",资源地址：" + noUploadImage().fileUrl);
            final ProductImageCS productImageCS = new ProductImageCS();
            productImageCS.ImgID = 0;
            productImageCS.ProductID = proID;
            // The image's own order slot is sent, so the server learns where the picture goes
            // among the product's four.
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
     * Sends the product ID and the cover's order ID. The reply comes back as RE_PUBLISH_PRODUCT.
     */
    private void republishProduct() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cover is looked up at send time, so cover changes made in the editor
                    // before submitting are included.
                    if (coverUploadImage() != null) {
                        defaultPicId = coverUploadImage().orderID;
                    }
                    LoggerUtil.d("magic", "图片顺序ID:>>>" + defaultPicId);
                    commonEntity = dataReq.republishProduct(proID, defaultPicId, "");
                    onNext(String.valueOf(RE_PUBLISH_PRODUCT));
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(String.valueOf(RE_PUBLISH_PRODUCT));
                }
            }
        }).start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result code 107 together mark the return from the login redirect.
        if (requestCode == 107 && resultCode == 107) {
            LoggerUtil.d("record", "no_login...");
            /**重定向到商品主界面**/
            forwardCommodityActivity();
        } else if (requestCode == UI_FLAG_SHOW_IMAGE && resultCode == UI_FLAG_SHOW_IMAGE) {
            // The editor sends back its list. Only its size and cover flags are used here: the
            // local list is changed to match, not replaced.
            List<UploadImage> uImages = data.getParcelableArrayListExtra("uploadImages");
            // An empty returned list means every picture was removed, so the next capture uses
            // slot 0.
            if (uImages != null && uImages.size() == 0) {
                uploadImages.clear();
                udImagesPos = 0;
            } else if (uImages != null && uImages.size() > 0) {
                // Equal sizes mean only the cover may have changed, so just the cover flag is
                // copied over by position.
                if (uImages.size() == uploadImages.size()) {
                    setCoverView(uImages);
                } else {
                    // udImagesPos picks the slot file for the next capture. It becomes the new
                    // count unless the loop below finds a local image among the deleted indexes;
                    // then it is that image's own file in imageFiles.
                    udImagesPos = uImages.size();
                    // imageDatas holds the positions of removed pictures in the local list.
                    List<Integer> imageDatas = data.getIntegerArrayListExtra("imageDatas");
                    if (imageDatas != null && imageDatas.size() > 0) {
                        for (Integer item : imageDatas) {
                            if (uploadImages.get(item).isLocal) {
                                udImagesPos = imageFiles.indexOf(uploadImages.get(item).imageUri);
                                break;
                            }
                        }
                    }
                    LoggerUtil.d("magic", "imageDatas:>>" + imageDatas.size());
                    if (imageDatas != null && imageDatas.size() > 0) {
                        for (Integer item : imageDatas) {
                            // intValue() makes this the List.remove(int index) overload rather
                            // than remove(Object).
                            uploadImages.remove(item.intValue());
                            LoggerUtil.d("magic", "item:>>" + item);
                        }
                    }
                    // Applied after removal so cover positions line up with the shortened list.
                    setCoverView(uImages);
                }
            }
            /**更新图片**/
            loadPhotoGridAdapter();
            LoggerUtil.d("magic", "size:>>>" + uImages.size());
        } else {
            // A cancelled camera, crop or pick returns here and leaves the list untouched.
            if (resultCode != RESULT_OK) {
                return;
            }
            switch (requestCode) {
                case TAKE_BIG_PICTURE:
                    // The photo just taken is cropped from its slot file to 760×760. The crop
                    // result comes back as CROP_BIG_PICTURE.
                    cropImageUri(imageFiles.get(udImagesPos), 760, 760, CROP_BIG_PICTURE);/**拍摄后**/
                    break;
                case CROP_BIG_PICTURE:
                    if (imageFiles.get(udImagesPos) != null) {/**裁剪后**/
                        pushAddData();
                        // After adding, the next slot is the new count. For example, with two
                        // pictures the next capture goes to index 2, third.jpg.
                        udImagesPos = uploadImages.size();
                        loadPhotoGridAdapter();
                    }
                    break;
                case CHOOSE_BIG_PICTURE:/**选取后**/
                    if (imageFiles.get(udImagesPos) != null) {
                        pushAddData();
                        udImagesPos = uploadImages.size();
                        loadPhotoGridAdapter();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds the position of the first cover in the returned list and makes only the local picture
     * at that position the cover. Example: a cover at position 1 flags uploadImages[1] and clears
     * the rest. With no cover, the position equals the size, no item matches, and all flags are
     * cleared.
     */
    private void setCoverView(List<UploadImage> uImages) {
        int index = 0;
        for (UploadImage upImage : uImages) {
            if (upImage.IsDefault) {
                break;
            }
            index++;
        }
        int uindex = 0;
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
     * Returns the first picture flagged as cover, or null when none is flagged or the list is
     * gone.
     */
    public UploadImage coverUploadImage() {
        if (uploadImages != null) {
            for (UploadImage image : uploadImages) {
                if (image.IsDefault) {
                    return image;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * <p>计算第一个从未用的数据</p>
     */
    private void pushAddData() {
        // The map only serves as a set of the order IDs already in use.
        Map<Integer, Integer> maps = new HashMap<Integer, Integer>();
        for (UploadImage uImage : uploadImages) {
            maps.put(uImage.orderID, uImage.orderID);
        }
        List<Integer> nomaps = new ArrayList<Integer>();
        // Example: pictures holding orderIDs 1 and 3 leave [2, 4], so the new picture gets 2.
        for (Integer i : orderIds) {
            if (!maps.containsKey(i)) {
                nomaps.add(i);
            }
        }
        UploadImage uploadImage = new UploadImage();
        uploadImage.fileUrl = imageFiles.get(udImagesPos).getPath();
        uploadImage.imageUri = imageFiles.get(udImagesPos);
        uploadImage.valUri[0] = uploadImage.imageUri;
        uploadImage.orderID = Integer.parseInt(nomaps.get(0).toString());
        LoggerUtil.d("magic", "push orderID:>>>" + uploadImage.orderID + ",udImagesPos:>>>" + udImagesPos);
        uploadImage.isSuccess = false;
        uploadImage.isLocal = true;
        // The first picture added to an empty list becomes the cover, so submit's cover rule holds
        // without the editor.
        uploadImage.IsDefault = uploadImages.size() == 0 ? true : false;
        uploadImages.add(uploadImage);

        ll_top_add_img.setVisibility(View.VISIBLE);
        default_top_add_img.setVisibility(View.GONE);
    }


    /**
     * Any grid tap opens the editor with the whole list and the tapped position. Its answer comes
     * back under UI_FLAG_SHOW_IMAGE.
     */
    public void imageIemClick(AdapterView<?> parent, View view, int position, long id) {
        UploadImage entity = (UploadImage) parent.getAdapter().getItem(position);
        if (entity != null) {
            Bundle pBundle = new Bundle();
            // The cast holds because init always creates uploadImages as an ArrayList.
            pBundle.putParcelableArrayList("uploadImages", (ArrayList<? extends Parcelable>) uploadImages);
            pBundle.putInt("position", position);
            openForResultActivity(EditPublishProductImagesActivity.class, pBundle, UI_FLAG_SHOW_IMAGE);
        }
    }

    @Override
    protected void onDestroy() {
        // Bitmaps the adapter decoded are recycled before the adapter is dropped.
        if (photoGridAdapter != null && photoGridAdapter.getBitmaps() != null && photoGridAdapter.getBitmaps().size() > 0) {
            for (Bitmap bmp : photoGridAdapter.getBitmaps()) {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            photoGridAdapter.clearBitmaps();
        }
        if (imageFiles != null && imageFiles.size() > 0) {
            imageFiles.clear();
            imageFiles = null;
        } else {
            imageFiles = null;
        }
        // Setting uploadImages to null is the signal the chunk thread checks after its pause
        // before touching the list again.
        if (uploadImages != null && uploadImages.size() > 0) {
            uploadImages.clear();
            uploadImages = null;
        } else {
            uploadImages = null;
        }
        if (orderIds != null && orderIds.size() > 0) {
            orderIds.clear();
            orderIds = null;
        } else {
            orderIds = null;
        }
        imageOrderID = null;
        productDetailCS = null;
        photoGridAdapter = null;
        choosePhotoDailog = null;
        uploadFile = null;
        bytesRead = null;
        uploadImageCS = null;
        imageFiles = null;
        commonEntity = null;
        productImageSC = null;
        uploadImageSC = null;
        recycleGC();
        super.onDestroy();
    }
}
