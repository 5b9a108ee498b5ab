/*
 * Creates a new PhotoView for each page when the pager asks, shows that position's Picture URL in
 * it through FinalBitmap, and adds it to the container; destroyItem removes it again. The page
 * object is the view itself, so isViewFromObject compares identity.
 */
package com.ralvavo.mmt.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavo.mmt.pojo.ProductPictureDTO;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

import uk.co.senab.photoview.PhotoView;

/**
 * Full-screen product pictures, one zoomable PhotoView per page, loaded from the Picture URL.
 */
public class ImageViewPagerAdapter extends PagerAdapter {
	private List<ProductPictureDTO> pictures;
	private Context ctx;

	public ImageViewPagerAdapter(Context ctx, List<ProductPictureDTO> pictures) {
		this.pictures = pictures;
		this.ctx = ctx;
	}

	@Override
	public int getCount() {
		// A null list gives no pages.
		return pictures == null ? 0 : pictures.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		PhotoView photoView = new PhotoView(ctx);
		FinalBitmap.create(ctx).display(photoView, pictures.get(position).Picture);
		container.addView(photoView);
		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
