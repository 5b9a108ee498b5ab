package com.ralvavo.mmt.adapter.vh;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of a row of AuditfailListAdapter (products that failed audit). needInflate marks a row
 * collapsed by the delete animation, which the adapter must inflate again.
 */
public class AudifailViewHolder {
	public ImageView iv_pic;
	public TextView tv_name;
	public TextView tv_failure_cause;
	public LinearLayout layout_reset_release;
	public LinearLayout layout_delete;
	public boolean needInflate;
}
