/*
 * Pages through upload images as zoomable PhotoViews, decoding local images at full size and
 * loading remote ones from their Thumbnail URL through FinalBitmap. Bitmaps the adapter decodes
 * itself are kept in a list, so destroyItem can recycle just those when a page is removed.
 */
package com.ralvavo.mmt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavo.mmt.pojo.UploadImage;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.BitmapUtil;

import uk.co.senab.photoview.PhotoView;

public class EditPublishImageViewPagerAdapter extends PagerAdapter{
	private List<UploadImage> uploadImages;
	private List<Bitmap> bitmaps;
	private Context ctx;
	
	public EditPublishImageViewPagerAdapter(Context ctx,
			List<UploadImage> uploadImages) {
		this.uploadImages = uploadImages;
		this.bitmaps = new ArrayList<Bitmap>();
		this.ctx = ctx;
	}	
		
	@Override
	public int getCount() {
		return uploadImages == null ? 0 : uploadImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is the PhotoView returned from instantiateItem.
		return view == object;
	}
	
	@Override
	public View instantiateItem(ViewGroup container, int position) {
		PhotoView photoView = new PhotoView(ctx);
		// Load failures are only logged, and the empty view is still added, so the pager gets a
		// page for every position.
		try {
			UploadImage entity = uploadImages.get(position);
			// 如果是本地图片就是从本地获取，否则从远程获取
			if (entity.isLocal) {
				Bitmap bmp = BitmapUtil.decodeUriAsBitmap(ctx, entity.imageUri);
				if (bmp != null) {
					photoView.setImageBitmap(bmp);
					bitmaps.add(bmp);
				}

			} else {
				FinalBitmap.create(ctx).display(photoView,
						entity.Thumbnail);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		container.addView(photoView);

		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		Drawable drawable = ((PhotoView) object).getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
			// Only bitmaps found in the decoded list are recycled, so images shown through
			// FinalBitmap are not. The view is emptied first so it never draws a recycled bitmap.
			if (bitmaps.remove(bmp)) {
				((PhotoView) object).setImageDrawable(null);
				bmp.recycle();
			}
		}
	}
	
	public List<Bitmap> getBitmaps() {
		return bitmaps;
	}
}
