/*
 * Feeds home-page advertisement images to an adapter view as a practically endless strip: getCount
 * reports Integer.MAX_VALUE and getView folds each position onto the list with a modulo, so the
 * images repeat in order. Tapping an image passes that Advertise to
 * HomeActivity.runBindConfigForwardAni.
 */
package com.ralvavo.mmt.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.home.HomeActivity;
import com.ralvavo.mmt.pojo.Advertise;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 首页bannerAdapter
 */
public class BannerAdapter extends BaseAdapter {

    // 首页Banner数据源
    private List<Advertise> advertiseList;
    private HomeActivity aty;

    public BannerAdapter(HomeActivity aty, List<Advertise> advertiseList) {
        this.advertiseList = advertiseList;
        this.aty = aty;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return advertiseList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = aty.getLayoutInflater().inflate(R.layout.banner_image_item, null);
            holder.banner_imgView = (ImageView) convertView.findViewById(R.id.banner_imgView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Position maps to an ad by remainder, e.g. with 3 ads position 7 shows index 7 % 3 = 1;
        // the list must be non-empty or the modulo divides by zero.
        FinalBitmap.create(aty).display(holder.banner_imgView, advertiseList.get(position % advertiseList.size()).AdvertiseImgUrl);
        holder.banner_imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recomputes the same index when tapped, so the click matches the image shown.
                aty.runBindConfigForwardAni(advertiseList.get(position % advertiseList.size()));
            }
        });
        return convertView;
    }
    
    class ViewHolder {
        ImageView banner_imgView;
    }
}
