/*
 * Full-screen pager over a product's pictures, passed in the Pictures extra and opening at the
 * position extra, which defaults to 0. The title shows "current/total", and onPageSelected keeps
 * it updated with a 1-based index.
 */
package com.ralvavo.mmt.commodity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.ImageViewPagerAdapter;
import com.ralvavo.mmt.pojo.ProductPictureDTO;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class ProductImagesActivity extends BaseActivity implements InitMethod,ViewPager.OnPageChangeListener
{
	@ViewInject(id= R.id.title_tv)
	private TextView title_tv;
	@ViewInject(id= R.id.view_pager)
	private ViewPager viewPager;
	//外部传入
	private ArrayList<ProductPictureDTO> Pictures;
	private ImageViewPagerAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_images);
		Intent it = this.getIntent();
		if(it!=null)
		{
			Pictures = it.getParcelableArrayListExtra("Pictures");
			int position = it.getIntExtra("position",0);
			// Starts as 1/total; the listener is attached before setCurrentItem so that jumping to
			// another start page can update the title.
			title_tv.setText(String.format("1/%s", Pictures.size()));
			viewPager.setOnPageChangeListener(this);
			adapter = new ImageViewPagerAdapter(this, Pictures);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(position);
		}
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
		// position is 0-based, hence the +1: the third of five pictures shows "3/5".
		title_tv.setText(String.format("%s/%s", position+1, Pictures.size()));
	}
	
	@Override
	protected void handleOtherMessage(Message msg) {
	}
	
	/**
	 * Clears the picture list and drops the adapter before recycleGC and the superclass teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if(Pictures!=null && Pictures.size()>0)
		{
			Pictures.clear();
			Pictures = null;
		}
		else
		{
			Pictures = null;
		}
		adapter = null;
		recycleGC();
		super.onDestroy();
	}

}
