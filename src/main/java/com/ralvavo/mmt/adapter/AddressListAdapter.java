/*
 * Binds each Address to a row showing contact, phone, an area line looked up through
 * BaseActivity.operater, the detail text, a default badge and the postcode as one boxed character
 * per character of the code. Rows with isSelected also show the layout2 overlay, whose set-default
 * and delete actions call back into MyAddressListActivity. The province, region and town fields
 * are scratch state that getAddress rewrites on every bind.
 */
package com.ralvavo.mmt.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.personal.MyAddressListActivity;
import com.ralvavo.mmt.pojo.Address;
import com.ralvavo.mmt.pojo.Area;

import java.util.List;

import net.tsz.afinal.utils.Utils;

/**
 * 我的地址列表适配器
 */
public class AddressListAdapter extends BaseAdapter {
	/**
	 * Kept by reference and read at call time by getCount and getView.
	 */
	private List<Address>		addressLst;			// 地址数据源
    private MyAddressListActivity aty;				// 父容器
    private PromptDialog popDialog;
    private Area province;

	public AddressListAdapter(List<Address> addressLst, MyAddressListActivity aty) {
		this.addressLst = addressLst;
        this.aty = aty;
	}

	@Override
	public int getCount() {
		return addressLst.size();
	}

	@Override
	public Object getItem(int position) {
		return addressLst.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = aty.getLayoutInflater().inflate(R.layout.my_address_list_item, null, false);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_phone = (TextView)convertView.findViewById(R.id.tv_phone);
			holder.tv_address = (TextView)convertView.findViewById(R.id.tv_address);
			holder.tv_address_detail = (TextView)convertView.findViewById(R.id.tv_address_detail);
			holder.tv_default_address = (TextView)convertView.findViewById(R.id.tv_default_address);
			holder.tv_set_default = (TextView)convertView.findViewById(R.id.tv_set_default);
			holder.tv_del_address = (TextView) convertView.findViewById(R.id.tv_del_address);
			holder.layout1 = (LinearLayout) convertView.findViewById(R.id.layout1);
			holder.layout2 = (LinearLayout) convertView.findViewById(R.id.layout2);
			holder.layout_post_code = (LinearLayout) convertView.findViewById(R.id.layout_post_code);						
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Address entity = addressLst.get(pos);
        // If AddressID matches no region, province or town, tv_address keeps the recycled row's
        // previous text.
        getAddress(entity.AddressID, holder.tv_address);
		holder.tv_name.setText("" + entity.LinkMan);
		holder.tv_phone.setText("" + entity.Mobile);
        // Set only when Utils.isCheck passes, so otherwise the recycled row's detail text stays.
        if (Utils.isCheck(entity.Address)) {
		    holder.tv_address_detail.setText("" + Utils.obtainWhippleTreeEnd(entity.Address));
        }
        // Reset before the flag test, so a recycled row that last showed the default address does
        // not keep its badge or background.
        holder.tv_default_address.setVisibility(View.INVISIBLE);
        holder.layout1.setBackgroundResource(0);
		// Bit test: the row is default when the RECEIVER_DEFAULT bit is set in AddFlag, whatever
		// other bits it holds.
		if ((EnumInterface.AddFlag.RECEIVER_DEFAULT.getData()& entity.AddFlag) == EnumInterface.AddFlag.RECEIVER_DEFAULT.getData()) {
			holder.layout1.setBackgroundResource(R.drawable.mmt_square_pressed);
			holder.tv_default_address.setVisibility(View.VISIBLE);
		} 
		// Boxes are added on each bind, so without this a recycled row would show two postcodes.
		holder.layout_post_code.removeAllViews();
		if (Utils.isCheck(entity.Postcode)) {
            int length = entity.Postcode.length();
            for (int i = 0; i < length; i++) {
                TextView tView = new TextView(aty);
                tView.setBackgroundResource(R.drawable.mmt_square_pressed);
                tView.setText(String.valueOf(entity.Postcode.charAt(i)));
                tView.setTextColor(Color.rgb(243, 132, 0));
                tView.setTextSize(8);
                // Box size follows screen width, e.g. a width of 1080 pixels gives 1080/26 = 41
                // wide by 1080/21 = 51 high.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(BaseActivity.screenWidth/26, BaseActivity.screenWidth/21);
                tView.setLayoutParams(params);
                tView.setGravity(Gravity.CENTER);
                holder.layout_post_code.addView(tView);
            }
        }
		if (entity.isSelected) {
			// Sized to layout1's current measured size so the overlay covers the row, then raised
			// above it.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.layout1.getMeasuredWidth(),holder.layout1.getMeasuredHeight());
			holder.layout2.setLayoutParams(params);
			holder.layout2.setVisibility(View.VISIBLE);
			holder.layout2.bringToFront();
            final ViewHolder itemHolder = holder;
			// Listeners are attached only for selected rows; elsewhere layout2 is GONE, so
			// listeners left from earlier binds cannot be tapped.
			holder.tv_set_default.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//是否有邮政编码(是否完善地址)					
					if (TextUtils.isEmpty(entity.Postcode)) {
						ToastUtil.showToast(aty, aty.getString(R.string.postcode_is_null));
						aty.onReaload();
					} else {
						//设置默认收货地址					
						entity.AddFlag = EnumInterface.CargoType.RECEIVING_DEFAULT.getData();
						itemHolder.layout2.setVisibility(View.GONE);
						aty.setDefauleAddress(entity);
					}
				}
			});
			
			holder.tv_del_address.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A new dialog is built per tap and kept in popDialog; only the positive
					// handler acts, hiding the overlay and deleting by AddID, while the neutral
					// handler is empty.
					popDialog=new PromptDialog(aty);
					popDialog.setMessage(aty.getString(R.string.confirm_del_address));
					popDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener() {							
						@Override
						public void onStateChange() {
							itemHolder.layout2.setVisibility(View.GONE);
							aty.delAddress(entity.AddID);
						}
					});
					popDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener() {

						@Override
						public void onStateChange() {
							
						}
					});
					popDialog.show();
				}
			});
			
			// Shown by default, then hidden when the address already holds the default bit, using
			// the same test as the badge.
			holder.tv_set_default.setVisibility(View.VISIBLE);
			if ((EnumInterface.AddFlag.RECEIVER_DEFAULT.getData()& entity.AddFlag) == EnumInterface.AddFlag.RECEIVER_DEFAULT.getData()) {
				holder.tv_set_default.setVisibility(View.GONE);
			}						
		} else {															
			holder.layout2.setVisibility(View.GONE);
		}
		return convertView;
	}

    private Area region;
    private Area town;
    /**
     * 地址回显
     */
    private void getAddress(int addressID, TextView tv_address) {
        region = BaseActivity.operater.findRegion(addressID);
        if (region != null) {
            town = BaseActivity.operater.findTown(region.ParentID);
            province = town != null ? BaseActivity.operater.findProvince(town.ParentID) : null;
            tv_address.setText((province != null ? province.PCAName : "") + (town != null ? town.PCAName : "") + region.PCAName);
        } else {
            Area provinceData = BaseActivity.operater.findProvince(addressID);
            Area townData = BaseActivity.operater.findTown(addressID);
            if (provinceData != null) {
                tv_address.setText(provinceData.PCAName);
            } else if (townData != null) {
                StringBuffer sb = new StringBuffer();
                provinceData = BaseActivity.operater.findProvince(townData.ParentID);
                if (provinceData != null) {
                    sb.append(provinceData.PCAName);
                }
                sb.append(townData.PCAName);
                tv_address.setText(sb.toString());
            }
        }
    }


	/**
	 * Caches one row's child views; stored as the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView tv_name;
		TextView tv_phone;
		TextView tv_address;
		TextView tv_address_detail;
		TextView tv_default_address;
		TextView tv_set_default;
		TextView tv_del_address;
		LinearLayout layout1, layout2, layout_post_code;
	}
}
