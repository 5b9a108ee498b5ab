/*
 * Pages through the product's selected photos in zoomable PhotoViews. Each page's image is decoded
 * when the page is created, and the live bitmaps are tracked in a list the owner reads through
 * getBitmaps. Each page's view is itself the page key, and the bitmap is stored in the view's tag
 * so destroyItem can find it.
 */
package com.ralvavo.mmt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavo.mmt.pojo.UploadImage;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.utils.BitmapUtil;

import uk.co.senab.photoview.PhotoView;

public class PublishImageViewPagerAdapter extends PagerAdapter {
    private Context ctx;
    private List<UploadImage> uploadImages;
    private List<Bitmap> bitmaps;

    public PublishImageViewPagerAdapter(Context ctx, List<UploadImage> uploadImages) {
        this.uploadImages = uploadImages;
        this.bitmaps = new ArrayList<>();
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return uploadImages == null ? 0 : uploadImages.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(ctx);
        // A decode failure is only logged. The page is still added as an empty PhotoView, so the
        // pager keeps one view for each position.
        try {
            // A fresh bitmap is decoded each time a page is created and appended to bitmaps.
            // destroyItem removes it again, so only bitmaps of live pages are kept.
            Bitmap bmp = BitmapUtil.decodeUriAsBitmap(ctx, uploadImages.get(position).imageUri);
            if (bmp != null) {
                photoView.setImageBitmap(bmp);
                photoView.setTag(bmp);
                bitmaps.add(bmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        container.addView(photoView);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        Object bmp = view.getTag();
        if (bmp instanceof Bitmap) {
            // The bitmap is only removed from the list, not recycled. The tag is then cleared so
            // the view no longer refers to it.
            bitmaps.remove(bmp);
            view.setTag(null);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the view itself, so a plain identity check
        // matches a page to its view.
        return view == object;
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }
}
