/*
 * Shows the photos picked for a product as a grid of square thumbnails. The default photo is
 * marked with a cover overlay, and during an upload a progress circle is drawn over the photo
 * being sent. Thumbnails are decoded lazily in getView, cached per UploadImage and also collected
 * in a list, which the owner can read with getBitmaps and release with clearBitmaps. Upload
 * progress arrives through setMax and then setProgress; each accepted value posts a handler
 * message that redraws the grid, so the circle picks up the new numbers.
 */
package com.ralvavo.mmt.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.commodity.PublishProductActivity;
import com.ralvavo.mmt.common.view.LoadingCircleView;
import com.ralvavo.mmt.pojo.UploadImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.utils.BitmapUtil;

public class PhotoGridAdapter extends BaseAdapter {
    private List<UploadImage> uploadImages;
    /**
     * Holds every bitmap getView has decoded, in decode order. These are the same objects stored
     * as values in decodedBitmaps.
     */
    private List<Bitmap> bitmaps;
    /** Each image is decoded once; a new photo is a new UploadImage, also when it reuses a slot file. */
    private Map<UploadImage, Bitmap> decodedBitmaps = new HashMap<UploadImage, Bitmap>();
    private PublishProductActivity aty;
    /**
     * These are the upload progress bounds that getView reads. setMax must be called first,
     * because setProgress rejects any value above max.
     */
    private int max, progress;
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the adapter.
     * Progress reported from another thread therefore still refreshes the grid on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };

    public PhotoGridAdapter(PublishProductActivity aty, List<UploadImage> files) {
        this.uploadImages = files;
        this.bitmaps = new ArrayList<>();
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
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = aty.getLayoutInflater().inflate(R.layout.photo_grid_item, null, false);
            holder.iv_add_photo = (ImageView) convertView.findViewById(R.id.iv_add_photo);
            holder.iv_cover = (ImageView) convertView.findViewById(R.id.iv_cover);
            holder.loading_cirle_view = (LoadingCircleView) convertView.findViewById(R.id.loading_cirle_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each cell is a fifth of the screen width minus 100 px. On a 1080 px screen that gives
        // 980 / 5 = 196 px square, and FIT_XY stretches the image to fill it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((BaseActivity.screenWidth - 100) / 5, (BaseActivity.screenWidth - 100) / 5);
        holder.iv_add_photo.setLayoutParams(params);
        holder.iv_add_photo.setScaleType(ImageView.ScaleType.FIT_XY);

        UploadImage entity = uploadImages.get(pos);
        if (entity.IsDefault) {
            holder.iv_cover.setVisibility(View.VISIBLE);
        } else {
            holder.iv_cover.setVisibility(View.GONE);
        }

        // A decode error is only logged, and the cell is left without a new background.
        try {
            Bitmap bmp = decodedBitmaps.get(entity);
            if (bmp == null) {
                bmp = BitmapUtil.decodeUriAsBitmapSmall(aty, entity.imageUri);
                if (bmp != null) {
                    decodedBitmaps.put(entity, bmp);
                    bitmaps.add(bmp);
                }
            }
            if (bmp != null) {
                holder.iv_add_photo.setBackgroundDrawable(BitmapUtil
                        .bitmapToDrawable(bmp));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The circle is hidden first so a recycled cell never keeps a circle from another photo.
        // It is shown again only for the not-yet-successful image whose fileUrl matches the one
        // the activity is uploading.
        holder.loading_cirle_view.setVisibility(View.GONE);
        if (aty.uploading) {
            if (aty.noUploadImage() != null) {

                if (entity.isSuccess == false && aty.noUploadImage().fileUrl.equals(entity.fileUrl)) {
                    holder.loading_cirle_view.setVisibility(View.VISIBLE);
                    // Values of zero are skipped, so the circle keeps its own defaults until
                    // progress has been reported.
                    if (max > 0) {
                        holder.loading_cirle_view.setMax(max);
                    }
                    if (progress > 0) {
                        holder.loading_cirle_view.setProgress(progress);
                    }
                }
            }
        }


        return convertView;
    }

    class ViewHolder {
        ImageView iv_add_photo;
        ImageView iv_cover;
        LoadingCircleView loading_cirle_view;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {


        // A value outside 0..max is dropped with no redraw. For example, with max 100 a call with
        // 150 changes nothing.
        if (progress >= 0 && progress <= max) {
            this.progress = progress;
            onProgressChanged();
        }
    }

    private void onProgressChanged() {
        mHandler.sendEmptyMessage(0);
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    /**
     * After this call, getBitmaps returns null.
     */
    public void clearBitmaps() {
        decodedBitmaps.clear();
        bitmaps.clear();
        bitmaps = null;
    }

}
