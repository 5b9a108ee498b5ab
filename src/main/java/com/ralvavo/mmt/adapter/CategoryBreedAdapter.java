/*
 * Shows a flat list of MCodexsInfo names, one row per entry, using the category child row layout
 * and a view holder kept in each row's tag.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.pojo.MCodexsInfo;

import java.util.List;

public class CategoryBreedAdapter extends BaseAdapter {

    private Activity aty;
    private List<MCodexsInfo> lstMCodexs;

    public CategoryBreedAdapter(Activity aty, final List<MCodexsInfo> source) {
        this.lstMCodexs = source;
        this.aty = aty;
    }

    @Override
    public int getCount() {
        return lstMCodexs != null ? lstMCodexs.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Positions at or past the end give null; getView then leaves a recycled row's old text in
        // place.
        return getCount() > position && lstMCodexs != null ? lstMCodexs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewChildHolder holder;
        // The first use inflates the row and stores the holder in its tag; later calls get both
        // back from convertView.
        if (convertView == null) {
            convertView = aty.getLayoutInflater().inflate(R.layout.category_child_item, null, false);
            holder = new ViewChildHolder();
            holder.txtChildName = (TextView) convertView.findViewById(R.id.txtMbName);
            convertView.setTag(holder);
        } else {
            holder = (ViewChildHolder) convertView.getTag();
        }
        Object objItem = getItem(position);
        if (objItem != null) {
            MCodexsInfo mCodexItem = (MCodexsInfo) objItem;
            holder.txtChildName.setText(mCodexItem.MName);
        }
        return convertView;
    }


    class ViewChildHolder {
        TextView txtChildName;
    }
}
