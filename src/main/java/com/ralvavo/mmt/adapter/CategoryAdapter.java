/*
 * Feeds an expandable category list in which groups come from groupSource in order and each
 * group's children are looked up in childSource by that group's MbID. A group with no map entry
 * therefore shows no children. Both the group rows and the pinned header drawn by QExListView show
 * an icon chosen by group position, plus a preview of up to seven child names. The adapter also
 * answers QExListView's header callbacks: getQQHeaderState classifies a position,
 * configureQQHeader fills the header view, and a per-position map keeps the click status the list
 * view sets.
 */
package com.ralvavo.mmt.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.view.QExListView;
import com.ralvavo.mmt.pojo.MCodexsInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryAdapter extends BaseExpandableListAdapter implements QExListView.QQHeaderAdapter {

    private Activity aty;
    /**
     * Child lists are keyed by a group's MbID, not by its position; the order within each list
     * gives the child positions.
     */
    private Map<Integer, List<MCodexsInfo>> childSource;
    private List<MCodexsInfo> groupSource;
    private QExListView listView;
    /**
     * Click status per group position, written and read only through setGroupClickStatus and
     * getGroupClickStatus; a position that was never set reads back as 0.
     */
    private HashMap<Integer,Integer> groupStatusMap = new HashMap<Integer,Integer>();

    /**
     * Icons are picked by group position, so the first group gets the first icon, and so on; the
     * order here has to follow the order of groupSource.
     */
    private int[] iconArray = {R.drawable.rhizome_icon, R.drawable.fruit_icon, R.drawable.grass_icon,
            R.drawable.flower_icon, R.drawable.leaf_icon, R.drawable.fur_icon, R.drawable.fujiki_icon
            , R.drawable.resin_icon, R.drawable.bacteriaalgae_icon, R.drawable.animal_icon, R.drawable.mineral_icon
            , R.drawable.machining_icon, R.drawable.other_icon};

    public CategoryAdapter(Activity aty, List<MCodexsInfo> groupLst, final Map<Integer, List<MCodexsInfo>> source, final QExListView lstView) {
        this.childSource = source;
        this.groupSource = groupLst;
        this.listView = lstView;
        this.aty = aty;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Range-checks the group position, then resolves the group's MbID and indexes its child
        // list; an out-of-range group or a group with no entry in childSource yields null.
        return getGroupCount() > 0 && getGroupCount() > groupPosition
                && childSource.containsKey(groupSource.get(groupPosition).MbID) ?
                childSource.get(groupSource.get(groupPosition).MbID).get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which fits hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewChildHolder holder;
        // Only a fresh row inflates the layout and looks up the name view; a recycled row reuses
        // the holder stored in its tag.
        if (convertView == null) {
            convertView = aty.getLayoutInflater().inflate(R.layout.category_child_item, null, false);
            holder = new ViewChildHolder();
            holder.txtChildName = (TextView) convertView.findViewById(R.id.txtMbName);
            convertView.setTag(holder);
        } else {
            holder = (ViewChildHolder) convertView.getTag();
        }
        Object childObject = getChild(groupPosition, childPosition);
        if (childObject != null) {
            MCodexsInfo mCodexItem = (MCodexsInfo) childObject;
            if (mCodexItem != null) {
                holder.txtChildName.setText(mCodexItem.MName);
            }
        }
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewGroupHolder groupHolder;
        if (convertView == null) {
            convertView = aty.getLayoutInflater().inflate(R.layout.category_group_item, null, false);
            groupHolder = new ViewGroupHolder();
            groupHolder.imgCategoryIcon = (ImageView) convertView.findViewById(R.id.imgCategoryIcon);
            groupHolder.txtGroupName = (TextView) convertView.findViewById(R.id.txtMbName);
            groupHolder.txtchildName = (TextView) convertView.findViewById(R.id.txtchildName);
            groupHolder.imgCategoryMark = (ImageView) convertView.findViewById(R.id.imgCategoryMark);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (ViewGroupHolder) convertView.getTag();
        }
        Object mObject = getGroup(groupPosition);
        if (mObject != null) {
            MCodexsInfo mCodexItem = (MCodexsInfo) mObject;
            //设置Icon
            groupHolder.imgCategoryIcon.setImageResource(iconArray[groupPosition]);
            groupHolder.txtGroupName.setText(mCodexItem.MName);
            // Expanded groups get the yellow down arrow and the orange title (243, 132, 0), and
            // collapsed ones get the gray arrow and black. Both branches are set because a
            // recycled row may carry the other state.
            if (isExpanded) {
                groupHolder.imgCategoryMark.setBackgroundResource(R.drawable.yellow_down_arrow);
                groupHolder.txtGroupName.setTextColor(Color.rgb(243, 132, 0));
            } else {
                groupHolder.imgCategoryMark.setBackgroundResource(R.drawable.gray_arrow);
                groupHolder.txtGroupName.setTextColor(Color.rgb(0, 0, 0));
            }
            List<MCodexsInfo> childLst = childSource.get(mCodexItem.MbID);
            // Takes up to seven child names, each followed by a space: with ten children only the
            // first seven appear, as "A B C D E F G ". An empty or missing list clears the text so
            // a recycled row does not keep another group's names.
            if (childLst != null && childLst.size() > 0) {
                StringBuffer sbChild = new StringBuffer(50);
                int childIndex = 0;
                for (MCodexsInfo mCodexsInfo : childLst) {
                    if (childIndex >= 7) break;
                    sbChild.append(String.format("%s ", mCodexsInfo.MName));
                    childIndex += 1;
                }
                groupHolder.txtchildName.setText(sbChild.toString());
            } else {
                groupHolder.txtchildName.setText("");
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Does the same lookup as getChild but also tolerates a null childSource; the result is
        // the size of the group's child list, or 0 when the group has no entry.
        return getGroupCount() > 0 && getGroupCount() > groupPosition
                && childSource != null
                && childSource.containsKey(groupSource.get(groupPosition).MbID) ?
                childSource.get(groupSource.get(groupPosition).MbID).size() : 0;
    }


    @Override
    public Object getGroup(int groupPosition) {

        // Positions at or past the end give null, and getGroupView then leaves the row's views as
        // they came.
        return getGroupCount() > 0 && getGroupCount() > groupPosition ? groupSource.get(groupPosition) : null;

    }

    @Override
    public int getGroupCount() {
        // A null group list behaves as empty, and the range checks in getGroup, getChild and
        // getChildrenCount rely on this count.
        return groupSource != null ? groupSource.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getQQHeaderState(int groupPosition, int childPosition) {
        // Returns 2 when childPosition is the group's last child, 0 when childPosition is -1 and
        // the group is collapsed, and 1 otherwise. With three children, 2 gives 2, 0 gives 1, and
        // -1 on an expanded group gives 1. A group with no children has childCount - 1 == -1, so
        // -1 returns 2 whether the group is expanded or not.
        int childCount = getChildrenCount(groupPosition);
        if (childPosition == childCount - 1) {
            return 2;
        } else if (childPosition == -1 && !listView.isGroupExpanded(groupPosition)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void configureQQHeader(View header, int groupPosition,
                                  int childPosition, int alpha) {
        // The holder is created on the first configure and kept in the header's tag, because the
        // same header view is refilled for whichever group is on top.
        ViewGroupHeader groupHolder = (ViewGroupHeader) header.getTag();
        if (groupHolder == null) {
            groupHolder = new ViewGroupHeader();
            groupHolder.txtGroupTitle = (TextView) header
                    .findViewById(R.id.txtGroupTitle);
            groupHolder.imgCategoryIcon = (ImageView)header.findViewById(R.id.imgCategoryIcon);
            groupHolder.txtchildName = (TextView) header.findViewById(R.id.txtchildName);
            header.setTag(groupHolder);
        }
        groupHolder.txtGroupTitle.setText(groupSource.get(groupPosition).MName);
        // The header title uses the same orange as an expanded group row, whatever the group's
        // state.
        groupHolder.txtGroupTitle.setTextColor(Color.rgb(243, 132, 0));

        //设置Icon
        groupHolder.imgCategoryIcon.setImageResource(iconArray[groupPosition]);

        MCodexsInfo mCodexItem = groupSource.get(groupPosition);
        // Builds the same seven-name preview as getGroupView, so the pinned header matches the
        // group row it stands for.
        List<MCodexsInfo> childLst = childSource.get(mCodexItem.MbID);
        if (childLst != null && childLst.size() > 0) {
            StringBuffer sbChild = new StringBuffer(50);
            int childIndex = 0;
            for (MCodexsInfo mCodexsInfo : childLst) {
                if (childIndex >= 7) break;
                sbChild.append(String.format("%s ", mCodexsInfo.MName));
                childIndex += 1;
            }
            groupHolder.txtchildName.setText(sbChild.toString());
        } else {
            groupHolder.txtchildName.setText("");
        }
    }

    class ViewChildHolder {
        TextView txtChildName;
    }

    class ViewGroupHolder {
        TextView txtGroupName;
        ImageView imgCategoryIcon;
        ImageView imgCategoryMark;
        TextView txtchildName;
    }

    class ViewGroupHeader {
        TextView txtGroupTitle;
        ImageView imgCategoryIcon;
        TextView txtchildName;
    }
    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        // Overwrites any earlier status stored for that position.
        groupStatusMap.put(groupPosition,status);
    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        if (groupStatusMap.containsKey(groupPosition)) {
            return groupStatusMap.get(groupPosition);
        }else{
            return 0;
        }
    }
}
