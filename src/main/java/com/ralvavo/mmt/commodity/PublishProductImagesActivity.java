/*
 * Shows the images passed in "uploadImages" in a ViewPager, starting at "position". The user can
 * delete the image on screen or mark it as the cover, and the remaining list is handed back
 * together with the indexes that were deleted. currentIndex tracks the page on screen and is read
 * by delete, by set-cover and by the button styling. The back key, the back button and setting a
 * new cover all go through isFinish, which packs both lists into a result bundle under
 * UI_FLAG_SHOW_IMAGE.
 */
package com.ralvavo.mmt.commodity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.PublishImageViewPagerAdapter;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.pojo.UploadImage;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.FileOp;
import net.tsz.afinal.utils.LoggerUtil;

/**
 * 商品图片显示及删除，设置封面图片
 */
public class PublishProductImagesActivity extends BaseActivity implements
		InitMethod,ViewPager.OnPageChangeListener {

	@ViewInject(id = R.id.title_tv)
	private TextView title_tv;

	@ViewInject(click = "onClick", id = R.id.btn_del)
	private Button btn_del;
	
	@ViewInject(click = "onClick", id = R.id.btn_set_cover)
	private Button btn_set_cover;

	@ViewInject(id = R.id.publish_photo_view_pager)
	private ViewPager viewPager;

	@ViewInject(id = R.id.layout5)
	private LinearLayout layout5;

	private List<UploadImage> uploadImages;
	
	private PromptDialog popDialog;

	private PublishImageViewPagerAdapter adapter;

	/**
	 * Each entry is the index the image had just before it was deleted. Example: deleting index 2
	 * of 4 and then index 0 records [2, 0].
	 */
	private List<Integer> imageDatas;
	
	private int currentIndex;
	
	private static final int UI_FLAG_SHOW_IMAGE=0X3ED;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_product_show_images);

		if(getIntent() != null){
			uploadImages = getIntent().getParcelableArrayListExtra("uploadImages");
			if (uploadImages != null) {
				for(UploadImage uImage : uploadImages)
				{
					// The display Uri is taken from the first element of valUri.
					uImage.imageUri=(Uri)uImage.valUri[0];
				}
				
				int position = getIntent().getIntExtra("position", 0);
				
				// The title starts at "1/n"; onPageSelected rewrites it if the pager moves to the
				// start position.
				title_tv.setText(String.format("1/%s", uploadImages.size()));
				
				currentIndex=position;

				adapter = new PublishImageViewPagerAdapter(this,uploadImages);
				viewPager.setAdapter(adapter);

				imageDatas = new ArrayList<Integer>();

				viewPager.setOnPageChangeListener(this);

				viewPager.setCurrentItem(position);
				
				showButtonBackground();
			}
		}
	}
	
	/**
	 * 显示按钮状态
	 */
	private void showButtonBackground()
	{
		// Styles the cover button to show whether the current image is already the cover, walking
		// the list to reach currentIndex.
		if(uploadImages!=null && uploadImages.size()>0)
		{
			int index=0;
			for(UploadImage uImage : uploadImages)
			{
				if(index==currentIndex)
				{
					if(uImage.IsDefault)
					{
						btn_set_cover.setBackgroundResource(R.drawable.upgrade_tips_btn_2);
					}
					else
					{
						btn_set_cover
								.setBackgroundResource(R.drawable.login_button_bg);
					}
					break;
				}
				
				index++;
			}
		}
	}

	/**
	 * adapter加载
	 */
	private void loadAdapter() {
		// After a deletion the adapter is rebuilt and the pager goes back to the first image.
		adapter = new PublishImageViewPagerAdapter(this,uploadImages);
		viewPager.setAdapter(adapter);
		currentIndex = 0;
		viewPager.setCurrentItem(currentIndex);
		// With nothing left, the title reads "0/0" and layout5 is hidden.
		if (uploadImages.size() == 0) {
			title_tv.setText(String.format("0/%s", uploadImages.size()));
			layout5.setVisibility(View.GONE);
		} else {
			title_tv.setText(String.format("1/%s", uploadImages.size()));
			showButtonBackground();
		}
	}

	// 按钮事件
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_del:
			popDialog = new PromptDialog(this);
			popDialog.setMessage(getString(R.string.confirm_del_image));

			popDialog.setPositiveButton("",
					new PromptDialog.OnStateChangeListener() {

						@Override
						public void onStateChange() {
							// Deletes the image file at fileUrl, drops its entry and records its
							// index.
							if(uploadImages != null && uploadImages.size() > 0){
								FileOp.delFile(uploadImages.get(currentIndex).fileUrl);
								uploadImages.remove(currentIndex);
								imageDatas.add(currentIndex);
								loadAdapter();
							}
						}
					});

			popDialog.setNeutralButton("",
					new PromptDialog.OnStateChangeListener() {

						@Override
						public void onStateChange() {

						}
					});
			popDialog.show();
			break;
			
		case R.id.btn_set_cover:
			// Only the current image keeps IsDefault. Example: with 3 images and image 1 on screen
			// and not yet the cover, image 1 is marked and images 0 and 2 are cleared, then the
			// result is returned. If image 1 was already the cover, the screen stays open.
			if(uploadImages!=null && uploadImages.size()>0)
			{
				int index=0;
				boolean click=false;
				for(UploadImage uImage : uploadImages)
				{
					if(index==currentIndex)
					{
						if(!uImage.IsDefault)
						{
							uImage.IsDefault=true;
							btn_set_cover.setBackgroundResource(R.drawable.upgrade_tips_btn_2);
						}
						else
						{
							click=true;
						}
					}
					else
					{
						uImage.IsDefault=false;
					}
					index++;
				}
				if(!click)
				{
					back(null);
				}
			}
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Page numbers are zero-based, so 1 is added for display.
		title_tv.setText(String.format("%s/%s", arg0 + 1, uploadImages.size()));
		currentIndex=arg0;
		showButtonBackground();
	}

	@Override
	protected void onDestroy() {
		// Recycles the bitmaps held by the adapter; index counts only the ones actually recycled.
		if (adapter != null && adapter.getBitmaps() != null && adapter.getBitmaps().size() > 0) {
			int index = 0;
			for (Bitmap bmp : adapter.getBitmaps()) {
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
					LoggerUtil.d("magic", "bmp:>>" + index + ",recycle success...");
					index++;
				}
			}
		}

		if(uploadImages!=null && uploadImages.size()>0)
		{
			uploadImages.clear();
			uploadImages=null;
		}
		else
		{
			uploadImages=null;
		}
		
		if(imageDatas!=null && imageDatas.size()>0)
		{
			imageDatas.clear();
			imageDatas=null;
		}
		else
		{
			imageDatas=null;
		}
		
		popDialog=null;
		adapter = null;

		recycleGC();
		super.onDestroy();
	}

	@Override
	protected void handleOtherMessage(Message msg) {

	}

	/**
	 * 返回并回传图片数据
	 */
	@Override
	public void back(View v) {
		isFinish();
	}

	private void isFinish(){

		Bundle pBundle = new Bundle();
		// Both lists are cast to ArrayList for the bundle; imageDatas is created as one, and
		// uploadImages comes from getParcelableArrayListExtra.
		pBundle.putIntegerArrayList("imageDatas", (ArrayList<Integer>) imageDatas);
		pBundle.putParcelableArrayList("uploadImages", (ArrayList<? extends Parcelable>) uploadImages);
		setResultToActivity(UI_FLAG_SHOW_IMAGE, pBundle);
		// A null list is swapped for an empty one so the logging loop cannot fail.
		for(UploadImage uImage : uploadImages != null ? uploadImages : new ArrayList<UploadImage>()){
			LoggerUtil.d("upload", "orderid:>>" + uImage.orderID + ",fileUrl:>>" + uImage.fileUrl);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled here; repeated key events fall through to the base
		// class.
		if (event.getRepeatCount() == 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				isFinish();
				return true;
			default:
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
