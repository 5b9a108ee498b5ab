/*
 * Binds a grid of product photos for EditPublishProductActivity. Local photos are decoded at
 * reduced size once and cached per UploadImage, while remote ones are loaded from their Thumbnail
 * URL through FinalBitmap. While the activity is uploading, the cell whose fileUrl matches the
 * activity's pending image shows a progress circle. Upload code reports through setMax and
 * setProgress, and each accepted progress value posts a message whose handler redraws the whole
 * grid.
 */
package com.ralvavo.mmt.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.commodity.EditPublishProductActivity;
import com.ralvavo.mmt.common.view.LoadingCircleView;
import com.ralvavo.mmt.pojo.UploadImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.BitmapUtil;

public class EditPhotoGridAdapter extends BaseAdapter{
	private List<UploadImage> uploadImages;
	private EditPublishProductActivity aty;
	/**
	 * Holds every bitmap this adapter decoded, in decode order, and is exposed through getBitmaps;
	 * clearBitmaps empties it and then sets it to null.
	 */
	private List<Bitmap> bitmaps;
	/** Each local image is decoded once; a new photo is a new UploadImage, also when it reuses a slot file. */
	private Map<UploadImage, Bitmap> decodedBitmaps = new HashMap<UploadImage, Bitmap>();
	private int progress;
	private int max;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
		};	
	};

	public EditPhotoGridAdapter(EditPublishProductActivity aty,
			List<UploadImage> uploadImages) {
		this.uploadImages = uploadImages;
		this.bitmaps = new ArrayList<Bitmap>();
		this.aty = aty;
	}

	@Override
	public int getCount() {
		return uploadImages.size();
	}

	@Override
	public Object getItem(int position) {
		return uploadImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = aty.getLayoutInflater().inflate(
					R.layout.photo_grid_item, null, false);
			holder.iv_add_photo = (ImageView) convertView
					.findViewById(R.id.iv_add_photo);
			holder.iv_cover = (ImageView) convertView
					.findViewById(R.id.iv_cover);
			holder.loading_cirle_view = (LoadingCircleView) convertView
					.findViewById(R.id.loading_cirle_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 设置长宽一致的
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(BaseActivity.screenWidth - 100) / 5,
				(BaseActivity.screenWidth - 100) / 5);

		// Each cell is a square of (screenWidth - 100) / 5 pixels per side, using integer
		// division; a 1080-pixel screen gives 196 x 196.
		holder.iv_add_photo.setLayoutParams(params);
		holder.iv_add_photo.setScaleType(ScaleType.FIT_XY);

		final UploadImage entity = uploadImages.get(pos);
		if (entity.IsDefault) {
			holder.iv_cover.setVisibility(View.VISIBLE);
		} else {
			holder.iv_cover.setVisibility(View.GONE);
		}
		// 如果是本地图片就是从本地获取，否则从远程获取
		if (entity.isLocal) {
			try {
				// Clears any image left by a recycled cell; the decoded bitmap is then set as the
				// background, not as the image.
				holder.iv_add_photo.setImageBitmap(null);
				Bitmap bmp = decodedBitmaps.get(entity);
				// Only a cache miss decodes. A decode that returns null is not cached, so it is
				// tried again on the next bind.
				if (bmp == null) {
					bmp = BitmapUtil.decodeUriAsBitmapSmall(aty, entity.imageUri);
					if (bmp != null) {
						decodedBitmaps.put(entity, bmp);
						bitmaps.add(bmp);
					}
				}
				if (bmp != null) {
					
					holder.iv_add_photo.setBackgroundDrawable(BitmapUtil.bitmapToDrawable(bmp));
				}

			} catch (Exception e) {
				// Decode errors are only logged, and the cell stays with its image cleared.
				e.printStackTrace();
			}
		} else {
			FinalBitmap.create(aty).display(holder.iv_add_photo,
					entity.Thumbnail);

		}
		// 如果是正在上传显示进度
		// 没上传完，且是没上传的图片
		if (aty.uploading && null != aty.noUploadImage() && !aty.noUploadImage().isSuccess
				&& aty.noUploadImage().fileUrl.equals(entity.fileUrl)) {

			// 设置在转圈的地方
			holder.loading_cirle_view.setVisibility(View.VISIBLE);
			// Zero values are not pushed to the circle, so it keeps whatever max and progress it
			// already had until positive values arrive.
			if (max > 0) {
				holder.loading_cirle_view.setMax(max);
			}
			if (progress > 0) {
				holder.loading_cirle_view.setProgress(progress);
			}

		} else {
			holder.loading_cirle_view.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView iv_cover;
		LoadingCircleView loading_cirle_view;
		ImageView iv_add_photo;
	}


	public void setMax(int max){
		this.max = max;
	}
	
	public void setProgress(int progress) {
		// Values outside 0..max are dropped without a redraw, so setMax has to be called first.
		// While max is still 0, only progress 0 passes; with max 100, a value of 150 is ignored.
		if (progress < 0 || progress > max)
			return;
		this.progress = progress;
		onProgressChanged();
	}

	private void onProgressChanged() {
		
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Bitmap> getBitmaps() {
		return bitmaps;
	}

	public void clearBitmaps() {
		// After this call the cache is empty and getBitmaps returns null.
		decodedBitmaps.clear();
		bitmaps.clear();
		bitmaps = null;
	}
}
