/*
 * Shows the images being published in a swipeable pager and lets the user delete one or mark one
 * as the cover, then hands the edited list back to the calling screen. The list arrives in the
 * starting intent with a start position, and currentIndex tracks the visible page; every action
 * works on the image at that index. Local images are deleted from disk at once, while server
 * images go through a background request whose result comes back through handleOtherMessage before
 * the list is changed. Each removal is recorded in imageDatas, and the back button, the back key
 * and a new cover choice return both lists through isFinish.
 */
package com.ralvavo.mmt.commodity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.EditPublishImageViewPagerAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.UploadImage;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.FileOp;
import net.tsz.afinal.utils.LoggerUtil;

/**
 * Implements the page-change listener itself so that swiping keeps currentIndex, the title and the
 * cover button in step.
 */
public class EditPublishProductImagesActivity extends BaseActivity implements InitMethod, ViewPager.OnPageChangeListener
{
    @ViewInject(click = "onClick", id = R.id.btn_del)
    private Button btn_del;
    @ViewInject(click = "onClick", id = R.id.btn_set_cover)
    private Button btn_set_cover;
    @ViewInject(id = R.id.title_tv)
    private TextView title_tv;
    @ViewInject(id = R.id.publish_photo_view_pager)
    private ViewPager viewPager;
    
    @ViewInject(id = R.id.layout5)
    private LinearLayout layout5;
    private PromptDialog popDialog;
    private EditPublishImageViewPagerAdapter adapter;
    /**
     * Index into uploadImages of the page on screen: onCreate sets it to the start position,
     * onPageSelected follows swipes, and loadAdapter resets it to 0 after a deletion.
     */
    private int currentIndex;
    /**
     * Images being edited, received from the intent and returned to the caller; null when the
     * intent had no such list, in which case no adapter is set up.
     */
    private List<UploadImage> uploadImages;
    
    /**
     * Positions removed so far, each taken in the list as it stood at that deletion, so deleting
     * the first image twice records [0, 0].
     */
    private List<Integer> imageDatas;
    /**
     * Result of the last server delete, written by the worker thread in delImage and read in
     * handleOtherMessage.
     */
    private CommonEntity commonEntity;
    /**
     * Result code sent with the bundle in isFinish.
     */
    private static final int UI_FLAG_SHOW_IMAGE = 1005;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_product_show_images);
        if (getIntent() != null)
        {
            // Without this extra the screen stays empty and both uploadImages and imageDatas
            // remain null.
            if (getIntent().getParcelableArrayListExtra("uploadImages") != null)
            {
                uploadImages = getIntent().getParcelableArrayListExtra("uploadImages");
                LoggerUtil.d("magic", "uploadImages:>>" + uploadImages.size());
                for (UploadImage uImage : uploadImages)
                {
                    // Each image's imageUri is filled from the first entry of its valUri array
                    // before the adapter receives the list.
                    uImage.imageUri = (Uri)uImage.valUri[0];
                }
                int position = getIntent().getIntExtra("position", 0);
                // The title starts at 1 even for a later start position; the listener is
                // registered before setCurrentItem, so a jump to any position other than 0 fires
                // onPageSelected, which rewrites the title.
                title_tv.setText(String.format("1/%s", uploadImages.size()));
                currentIndex = position;
                adapter = new EditPublishImageViewPagerAdapter(EditPublishProductImagesActivity.this, uploadImages);
                viewPager.setAdapter(adapter);
                imageDatas = new ArrayList<Integer>();
                viewPager.setOnPageChangeListener(this);
                viewPager.setCurrentItem(position);
                showButtonBackground();
            }
        }
    }
    
    /**
     * Sets the cover button's background from the IsDefault flag of the image at currentIndex:
     * upgrade_tips_btn_2 when it is already the cover, login_button_bg otherwise. The walk stops
     * at that index, so with currentIndex 2 only the third image is checked; an index past the end
     * leaves the button unchanged.
     */
    private void showButtonBackground()
    {
        if (uploadImages != null && uploadImages.size() > 0)
        {
            int index = 0;
            for (UploadImage uImage : uploadImages)
            {
                if (index == currentIndex)
                {
                    if (uImage.IsDefault)
                    {
                        btn_set_cover.setBackgroundResource(R.drawable.upgrade_tips_btn_2);
                    }
                    else
                    {
                        btn_set_cover.setBackgroundResource(R.drawable.login_button_bg);
                    }
                    break;
                }
                index++;
            }
        }
    }
    
    /**
     * Rebuilds the pager after a removal and returns to the first page. With three images,
     * deleting one gives the title 1/2; deleting the last remaining one gives 0/0 and hides
     * layout5.
     */
    private void loadAdapter()
    {
        adapter = new EditPublishImageViewPagerAdapter(EditPublishProductImagesActivity.this, uploadImages);
        viewPager.setAdapter(adapter);
        currentIndex = 0;
        viewPager.setCurrentItem(currentIndex);
        if (uploadImages.size() == 0)
        {
            title_tv.setText(String.format("0/%s", uploadImages.size()));
            layout5.setVisibility(View.GONE);
        }
        else
        {
            title_tv.setText(String.format("1/%s", uploadImages.size()));
            showButtonBackground();
        }
    }
    
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_del:
                popDialog = new PromptDialog(this);
                popDialog.setMessage(getString(R.string.confirm_del_image));
                // On confirm, a local image is removed from disk and from the list at once, while
                // a server image depends on its IMGID: 0 is refused with a toast and any other id
                // goes to delImage, which changes the list only after the server replies.
                popDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener()
                {
                    @Override
                    public void onStateChange()
                    {
                        if (uploadImages != null && uploadImages.size() > 0)
                        {
                            if (uploadImages.get(currentIndex) != null && uploadImages.get(currentIndex).isLocal)
                            {
                                FileOp.delFile(uploadImages.get(currentIndex).fileUrl);
                                refreshView();
                            }
                            else
                            {
                                if (uploadImages.get(currentIndex).IMGID == 0)
                                {
                                    ToastUtil.showToast(EditPublishProductImagesActivity.this, "不能删除默认图片");
                                }
                                else
                                {
                                    delImage(uploadImages.get(currentIndex).IMGID);
                                }
                            }
                        }
                    }
                });
                popDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener()
                {
                    @Override
                    public void onStateChange()
                    {
                    }
                });
                popDialog.show();
                break;
            case R.id.btn_set_cover:
                // Marks the current image as cover and clears IsDefault on every other image, so
                // afterwards at most one image is marked.
                if (uploadImages != null && uploadImages.size() > 0)
                {
                    int index = 0;
                    boolean click = false;// 判断按钮是否可点击,可点击时为false，反之为true
                    for (UploadImage uImage : uploadImages)
                    {
                        if (index == currentIndex)
                        {
                            if (!uImage.IsDefault)
                            {
                                uImage.IsDefault = true;
                                btn_set_cover.setBackgroundResource(R.drawable.upgrade_tips_btn_2);
                            }
                            else
                            {
                                click = true;
                            }
                        }
                        else
                        {
                            uImage.IsDefault = false;
                        }
                        index++;
                    }
                    // A new cover choice returns the lists to the caller at once; if the current
                    // image was already the cover the screen stays open, though the other images'
                    // flags have still been cleared.
                    if (!click)
                    {
                        back(null);
                    }
                }
                break;
        }
    }
    
    /**
     * 删除图片
     * 
     * @param imgId
     */
    private void delImage(final int imgId)
    {
        optDailogShow(getString(R.string.opt_loading), false);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The request runs off the main thread; its result is kept in commonEntity for
                    // handleOtherMessage, and onNext or onError then reports the outcome.
                    commonEntity = dataReq.deleteImage(imgId);
                    onNext();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    onError();
                }
            }
        }).start();
    }
    
    /**
     * The index is recorded before loadAdapter runs because loadAdapter resets currentIndex to 0.
     */
    private void refreshView()
    {
        uploadImages.remove(currentIndex);
        imageDatas.add(currentIndex);
        loadAdapter();
    }
    
    @Override
    public void onPageScrollStateChanged(int arg0)
    {
        
    }
    
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
        
    }
    
    @Override
    public void onPageSelected(int position)
    {
        // Shows a 1-based page number, so position 1 of four images reads 2/4.
        title_tv.setText(String.format("%s/%s", position + 1, uploadImages.size()));
        currentIndex = position;
        showButtonBackground();
    }
    
    @Override
    protected void onDestroy()
    {
        // Frees each bitmap the adapter still holds before references are dropped; index counts
        // only the bitmaps recycled in this pass.
        if (adapter != null)
        {
            if (adapter.getBitmaps() != null && adapter.getBitmaps().size() > 0)
            {
                int index = 0;
                for (Bitmap bmp : adapter.getBitmaps())
                {
                    if (bmp != null && !bmp.isRecycled())
                    {
                        bmp.recycle();
                        LoggerUtil.d("magic", "bmp:>>" + index + ",recycle success...");
                        index++;
                    }
                }
                adapter.getBitmaps().clear();
            }
        }
        if (uploadImages != null && uploadImages.size() > 0)
        {
            uploadImages.clear();
            uploadImages = null;
        }
        else
        {
            uploadImages = null;
        }
        if (imageDatas != null && imageDatas.size() > 0)
        {
            imageDatas.clear();
            imageDatas = null;
        }
        else
        {
            imageDatas = null;
        }
        commonEntity = null;
        popDialog = null;
        adapter = null;
        popDialog = null;
        recycleGC();
        super.onDestroy();
    }
    
    @Override
    protected void handleOtherMessage(Message msg)
    {
        // Handles the outcome of delImage. An ErrorCode equal to FLAG_UI_SUC_HASDATA removes the
        // image; DATA_NO_LOGIN opens the login-state screen with request 107; any other code shows
        // the server's message; a null entity shows a request error only when detectionUserState
        // returns true.
        switch (msg.what)
        {
            case MUICode.FLAG_UI_SUC_HASDATA:
                if (commonEntity != null && commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA)
                {
                    ToastUtil.showToast(EditPublishProductImagesActivity.this, "删除图片成功");
                    refreshView();
                }
                else if (commonEntity != null && commonEntity.ErrorCode == MUICode.DATA_NO_LOGIN)
                {
                    ToastUtil.showToast(this, commonEntity.ErrorMessage);
                    redirectUserStateForResult(107);
                }
                else if (commonEntity != null)
                {
                    ToastUtil.showToast(this, commonEntity.ErrorMessage);
                }
                else
                {
                    if (detectionUserState())
                    {
                        ToastUtil.showToast(this, R.string.request_error);
                    }
                }
                break;
            case 4:
                ToastUtil.showToast(this, R.string.connect_time_out);
                break;
        }
        // Reached for every message, closing the loading dialog opened in delImage.
        optDailogDismiss();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 107 is the one sent for DATA_NO_LOGIN; a result code of 107 as well moves on to
        // forwardCommodityActivity.
        if (requestCode == 107)
        {
            if (resultCode == 107)
            {
                LoggerUtil.d("record", "no_login...");
                forwardCommodityActivity();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void back(View v)
    {
        // The back button routes through isFinish so the edits are handed back rather than
        // discarded.
        isFinish();
    }
    
    /**
     * 将删除记录和图片列表返回给上一页面
     */
    private void isFinish()
    {
        Bundle pBundle = new Bundle();
        // The casts hold because uploadImages comes from getParcelableArrayListExtra and
        // imageDatas is created as an ArrayList; both are null when the intent carried no images.
        pBundle.putIntegerArrayList("imageDatas", (ArrayList<Integer>)imageDatas);
        pBundle.putParcelableArrayList("uploadImages", (ArrayList<UploadImage>)uploadImages);
        setResultToActivity(UI_FLAG_SHOW_IMAGE, pBundle);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back-key event is handled, so a held key does not return the result
        // again; other keys keep their default handling.
        if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK)
        {
            isFinish();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
}
