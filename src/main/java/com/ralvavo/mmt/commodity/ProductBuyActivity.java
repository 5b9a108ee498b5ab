/*
 * Lets the user pick one SKU of a product, set a quantity and continue to the order screen.
 * onCreate reads the SKU list, pictures, pay ways, unit name, shop and product name from the
 * intent. With exactly one SKU the selector is hidden; otherwise initSkuView builds one
 * radio-style cell per SKU. showSkuInfo fills stock, tier limits and prices for selectSku and
 * resets the quantity field, whose watcher clamps it to stock and reprices through updatePrice.
 * onReduce and onPlus step the quantity, and onBuy checks login, ownership and the minimum before
 * passing the selection and allPrice to ProductOrderActivity.
 */
package com.ralvavo.mmt.commodity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.view.BounceScrollView;
import com.ralvavo.mmt.common.view.SkuItemLayout;
import com.ralvavo.mmt.personal.LoginActivity;
import com.ralvavo.mmt.pojo.PayWayEntity;
import com.ralvavo.mmt.pojo.ProductPictureDTO;
import com.ralvavo.mmt.pojo.ProductSKUDTO;
import com.ralvavo.mmt.pojo.SellerShopEntity;
import com.ralvavo.mmt.pojo.UserData;

import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

public class ProductBuyActivity extends BaseActivity implements InitMethod,View.OnClickListener,TextWatcher
{
    @ViewInject(id= R.id.title_tv, textId = R.string.product_buy_now)
	private TextView title_tv;
	
	@ViewInject(id= R.id.skuLayout)
	private GridLayout skuLayout;
	@ViewInject(id= R.id.txtScore)
	private TextView txtScore;
	@ViewInject(id= R.id.txtLimit1)
	private TextView txtLimit1;
	@ViewInject(id= R.id.txtPrice1)
	private TextView txtPrice1;
	@ViewInject(id= R.id.txtLimit2)
	private TextView txtLimit2;
	@ViewInject(id= R.id.txtPrice2)
	private TextView txtPrice2;
	@ViewInject(id= R.id.txtLimit3)
	private TextView txtLimit3;
	@ViewInject(id= R.id.txtPrice3)
	private TextView txtPrice3;
	@ViewInject(id= R.id.txtMinLimit)
	private TextView txtMinLimit;
	@ViewInject(id = R.id.buyPara)
	private RelativeLayout buyPara;
	@ViewInject(id= R.id.txtTotal)
	private TextView txtTotal;
	@ViewInject(id= R.id.edtNum)
	private EditText  edtNum;
	
	@ViewInject(id= R.id.btnBuy)
	private Button  btnBuy;
	@ViewInject(id= R.id.detailLayout)
	private BounceScrollView detailLayout;
	
	//临时变量
	private ProductSKUDTO selectSku;	
	/**
	 * Total for the current quantity, written only by updatePrice and forwarded as-is by onBuy, so
	 * it reflects the last priced text change.
	 */
	private double allPrice;	
	private ArrayList<PayWayEntity> payWay;
	//外部传入
	private ArrayList<ProductSKUDTO> SkuItems;
	private ArrayList<ProductPictureDTO> Pictures;
	/**
	 * Unit suffix appended to the stock, limit, price and minimum labels and forwarded to the
	 * order screen.
	 */
	private String UnitName = "";
	private SellerShopEntity shopInfo;
	private String ProName;
	@ViewInject(id = R.id.iv_line, visibility = View.GONE)
	private ImageView iv_line;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_buy);
		Intent it = this.getIntent();
		if(it!=null)
		{
			SkuItems = it.getParcelableArrayListExtra("SkuItems");
			Pictures = it.getParcelableArrayListExtra("Pictures");
			payWay = it.getParcelableArrayListExtra("PayWay");
			UnitName = it.getStringExtra("UnitName");
			shopInfo =it.getParcelableExtra("ShopInfo");
			ProName = it.getStringExtra("ProName");
			// Registered before showSkuInfo or initSkuView runs, so the setText in showSkuInfo
			// already fires afterTextChanged and fills txtTotal and allPrice for the first SKU.
			edtNum.addTextChangedListener(this);
			//如果产品下没有规格信息，那么隐藏规格选择项
			if(SkuItems!=null && SkuItems.size()==1)
			{
				buyPara.setVisibility(View.GONE);
				// The single SKU becomes the selection directly, because there are no cells to
				// click.
				selectSku = SkuItems.get(0);
				showSkuInfo();
			}
			else
			{
				// Covers both several SKUs and a null or empty list; in the latter case
				// initSkuView adds nothing and selectSku stays null, which onBuy reports with a
				// toast.
				buyPara.setVisibility(View.VISIBLE);
				initSkuView();		
			}	
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			// Only the quantity text is saved; the SKU selection is rebuilt from the intent in
			// onCreate, which picks the first SKU again.
			outState.putString("num",edtNum.getText().toString());
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			// This runs after onCreate, so it replaces the minimum that showSkuInfo wrote, and the
			// watcher reprices the restored count against the first SKU.
			edtNum.setText(savedInstanceState.getString("num"));
		}
	}
	
	/**
	 * Builds one SkuItemLayout per SKU, each tagged with its ProductSKUDTO so onClick can recover
	 * the SKU from the view, then highlights the first cell and shows its info.
	 */
	private void initSkuView()
	{
		if(SkuItems!=null && SkuItems.size()>0)
		{		
			// Base margin of 5dp in pixels; each cell gets 5dp on the left and 10dp on the right
			// and bottom.
			int lr = Utils.dip2px(this, 5f);
			for(ProductSKUDTO sku : SkuItems)
			{
				SkuItemLayout btn = new SkuItemLayout(this);
				btn.setBackgroundResource(0);
				btn.setTextColor(getResources().getColor(R.color.textcolor_secondline));
				btn.setTag(sku);
				btn.setOnClickListener(this);
				btn.setIcon(R.drawable.radbtn_selected);
				GridLayout.LayoutParams para = new GridLayout.LayoutParams();
				para.height = GridLayout.LayoutParams.WRAP_CONTENT;
				// Each cell is a third of screenWidth wide, so a row holds at most three cells
				// once margins are counted.
				para.width = screenWidth/3;
				para.leftMargin = lr;
				para.rightMargin = lr*2;
				para.bottomMargin = lr*2;
				btn.setLayoutParams(para);
				btn.setText(sku.OptName);
				skuLayout.addView(btn);
			}
			selectSku = SkuItems.get(0);
			// Every cell is reset to the unselected icon and grey text, and only cell 0 is then
			// highlighted, matching selectSku = SkuItems.get(0).
			for(int i=0; i<skuLayout.getChildCount(); i++)
			{
				SkuItemLayout btn = (SkuItemLayout)skuLayout.getChildAt(i);
				btn.setIcon(R.drawable.radbtn_unselected);
				btn.setTextColor(getResources().getColor(R.color.textcolor_secondline));
			}
			SkuItemLayout btn = (SkuItemLayout)skuLayout.getChildAt(0);
			btn.setIcon(R.drawable.radbtn_selected);
			btn.setTextColor(getResources().getColor(R.color.orange));
			showSkuInfo();	
			if(SkuItems!=null && skuLayout.getChildCount()>0){
				iv_line.setVisibility(View.VISIBLE);
			}
		}
	}	
	
	/**
	 * Renders selectSku and writes RangeLimit1 into edtNum, which triggers afterTextChanged to
	 * price that minimum. A limit of 0 marks a missing tier. Each tier label ends one below the
	 * next tier's start: limits 10/50/100 show "10 - 49", "50 - 99" and "100 以上".
	 */
	private void showSkuInfo()
	{
		txtScore.setText(Utils.formatUnitCount(selectSku.UnitsInStock)+UnitName);
		String name = String.valueOf(selectSku.RangeLimit1);
		edtNum.setText(name);
		edtNum.setSelection(name.length());
		
		// With no first-tier limit all tier rows are hidden, and txtMinLimit is not rewritten.
		if(selectSku.RangeLimit1==0)
	    {
			txtLimit1.setVisibility(View.GONE);
		    txtPrice1.setVisibility(View.GONE);
		    txtLimit2.setVisibility(View.GONE);
		    txtPrice2.setVisibility(View.GONE);
		    txtLimit3.setVisibility(View.GONE);
		    txtPrice3.setVisibility(View.GONE);
	    }
	    else
	    {
			//起售数量
	    	txtMinLimit.setText(String.format("%s"+UnitName+"起售", selectSku.RangeLimit1));
	    	if(selectSku.RangeLimit2!=0)
	    	{
	    		// A gap of 1 means the tier covers a single count, so a plain number is shown
	    		// instead of a range: limits 5 and 6 give "5" for tier 1.
	    		int temp = selectSku.RangeLimit2-selectSku.RangeLimit1;
	    		if(temp==1)
	    		{
		    		//价格1取RangeLimit1值
		    		txtLimit1.setText(String.format("   %s   "+UnitName, selectSku.RangeLimit1));		    		
	    		}
	    		else
	    		{
		    		//价格1取RangeLimit1-RangeLimit2的值		    		
		    		txtLimit1.setText(String.format("%s - %s "+UnitName, selectSku.RangeLimit1, 
		    				(selectSku.RangeLimit2-1)));
	    		}
	    		txtLimit1.setVisibility(View.VISIBLE);
	    		if(selectSku.RangeLimit3!=0)
		    	{	
		    		temp = selectSku.RangeLimit3-selectSku.RangeLimit2;
		    		if(temp==1)
		    		{
		    			//取价格2值取RangeLimit2
		    			txtLimit2.setText(String.format("   %s   "+UnitName, selectSku.RangeLimit2));
		    		}
		    		else
		    		{
			    		//取价格2值取RangeLimit2-RangeLimit3
			    		txtLimit2.setText(String.format("%s - %s "+UnitName, selectSku.RangeLimit2, 
			    				(selectSku.RangeLimit3-1)));
		    		}
		    		txtLimit2.setVisibility(View.VISIBLE);
		    		//取价格3值取RangeLimit3+
		    		txtLimit3.setText(String.format("%s %s以上", selectSku.RangeLimit3, UnitName));
		    		txtLimit3.setVisibility(View.VISIBLE);
			    	//取价格3
		    		txtPrice3.setText(String.format("￥%.2f/"+UnitName, selectSku.RangePrice3));
		    		txtPrice3.setVisibility(View.VISIBLE);
		    	}
		    	else
		    	{
		    		//取价格2值取RangeLimit2-UnitsInStock
		    		txtLimit2.setText(String.format("%s - %s "+UnitName, selectSku.RangeLimit2, 
		    				selectSku.UnitsInStock));
		    		txtLimit2.setVisibility(View.VISIBLE);
		    		txtLimit3.setVisibility(View.GONE);
		    		txtPrice3.setVisibility(View.GONE);
		    	}
	    		//取价格2
	    		txtPrice2.setText(String.format("￥%.2f/"+UnitName, selectSku.RangePrice2));
	    		txtPrice2.setVisibility(View.VISIBLE);	    		
	    	}
	    	else
	    	{
	    		// Only one tier: the rows are hidden, and txtPrice1 is left as it was and filled
	    		// below.
	    		txtLimit1.setVisibility(View.GONE);
	    		txtLimit2.setVisibility(View.GONE);
	    		txtPrice2.setVisibility(View.GONE);
	    		txtLimit3.setVisibility(View.GONE);
	    		txtPrice3.setVisibility(View.GONE);
	    	}
	    	
	    	// Written whenever RangeLimit1 is non-zero, with two decimals, e.g. "￥3.00/" followed
	    	// by the unit.
	    	txtPrice1.setText(String.format("￥%.2f/"+UnitName, selectSku.RangePrice1));
	    }
	    // A null result from getServerTime skips the expiry test, so only StateID then decides.
	    Date endDate = Utils.getServerTime(selectSku.ExpTime);
	    //当产品失效时,购买按钮灰化
	    //留30分钟的缓冲时间
		if((endDate!=null && (System.currentTimeMillis()-endDate.getTime())>1000*60*30) ||
				selectSku.StateID!=EnumInterface.SkuState.PUT_AWAY.getData())
		{
			// Disabled when more than 30 minutes (1,800,000 ms) past expiry or not PUT_AWAY; 20
			// minutes past still allows buying, 31 does not. The else branch re-enables the button
			// because the same button serves every SKU switch.
			btnBuy.setEnabled(false);
		}
		else
		{
			btnBuy.setEnabled(true);
		}
	}
	
	private void updatePrice()
	{
		// edtNum must hold a parseable integer. The count is checked against the highest tier
		// start it reaches, and the whole quantity is priced at that tier's unit price. For
		// example, limits 10/50/100 with prices 3.00/2.50/2.00 and count 60 give 60 × 2.50 =
		// 150.00. If all limits are 0, the whole quantity is priced at RangePrice1.
		int count = Integer.parseInt(edtNum.getText().toString());
		if(selectSku.RangeLimit3!=0)
		{
			if(count>=selectSku.RangeLimit3)
			{
				// The third tier is tested first, so a count at or above RangeLimit3 never takes
				// the tier-2 price.
				allPrice = count*selectSku.RangePrice3;
			}
			else if(count<selectSku.RangeLimit3 && count>=selectSku.RangeLimit2)
			{
				allPrice = count*selectSku.RangePrice2;
			}
			else
			{
				allPrice = count*selectSku.RangePrice1;
			}
		}
		else if(selectSku.RangeLimit2!=0)
		{			
			if(count>=selectSku.RangeLimit2)
			{
				allPrice = count*selectSku.RangePrice2;
			}
			else
			{
				allPrice = count*selectSku.RangePrice1;
			}
		}
		else
		{			
			allPrice = count*selectSku.RangePrice1;				
		}
	    // Prefixed with R.string.dollar, while the empty-field case in afterTextChanged writes
	    // "0.00" without it.
	    txtTotal.setText(getString(R.string.dollar)+Utils.getNumberFormat().format(allPrice));
	}

	@Override
	public void onClick(View v)
	{
		// Tapping the already selected cell does nothing. Otherwise showSkuInfo resets the
		// quantity to the new SKU's minimum.
		ProductSKUDTO temp = (ProductSKUDTO) v.getTag();
		// Compares references: each tag is the same object as the SkuItems entry, so only a
		// different cell passes.
		if (temp != selectSku)
		{
			selectSku = temp;
			// Clears the highlight from every cell, then marks only the tapped one.
			for (int i = 0; i < skuLayout.getChildCount(); i++)
			{
				SkuItemLayout btn = (SkuItemLayout) skuLayout.getChildAt(i);
				btn.setIcon(R.drawable.radbtn_unselected);
				btn.setTextColor(getResources().getColor(R.color.textcolor_secondline));
			}
			SkuItemLayout select = (SkuItemLayout) v;
			select.setIcon(R.drawable.radbtn_selected);
			select.setTextColor(getResources().getColor(R.color.orange));
			showSkuInfo();
		}
	}

	/**
	 * Runs on every edit, including setText from showSkuInfo, onReduce, onPlus and the clamp
	 * below. A count above stock is replaced by the stock count, which re-enters this method and
	 * prices that. A count below the minimum is still priced; onBuy enforces the minimum. An empty
	 * field shows 0.00 and leaves allPrice at its last value.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		if(s!=null)
		{
			int lenght = s.length();
			if(lenght>0)
			{
				int count = Integer.parseInt(s.toString());
				if(count>selectSku.UnitsInStock)
				{
					edtNum.setText(String.valueOf(selectSku.UnitsInStock));
					// Moves the cursor to the end after replacing the text.
					edtNum.setSelection(edtNum.getText().length());
				}
				else if (count<selectSku.RangeLimit1)
				{
					updatePrice();
				}
				else
				{
					updatePrice();
				}
			}
			else
			{
				txtTotal.setText("0.00");
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count)
	{	
	}
	
	/**
	 * Decrements by one but not below RangeLimit1. An empty field or a count at or below the
	 * minimum becomes the minimum. With minimum 10: 12 gives 11, 10 stays 10, and 7 gives 10.
	 */
	public void onReduce(View v)
	{
		int lengh = edtNum.getText().length();
		if(lengh>0)
		{
			int count = Integer.parseInt(edtNum.getText().toString());
			if(count>selectSku.RangeLimit1)
			{
				edtNum.setText(String.valueOf((count-1)));
			}
			else
			{
				edtNum.setText(String.valueOf(selectSku.RangeLimit1));
			}
		}
		else
		{
			edtNum.setText(String.valueOf(selectSku.RangeLimit1));
		}
		//因为设置了setText，光标会跳到第一位，所以重新设置光标位置
		edtNum.setSelection(edtNum.getText().length());
	}
	
	/**
	 * Increments by one from the minimum upward; an empty field or a count below it becomes the
	 * minimum. With minimum 10: 7 gives 10, and 10 gives 11. The stock ceiling comes from
	 * afterTextChanged, which rewrites counts above UnitsInStock.
	 */
	public void onPlus(View v)
	{
		int lengh = edtNum.getText().length();
		if(lengh>0)
		{
			int count = Integer.parseInt(edtNum.getText().toString());
			if(count>=selectSku.RangeLimit1)
			{
				edtNum.setText(String.valueOf((count+1)));
			}
			else
			{
				edtNum.setText(String.valueOf(selectSku.RangeLimit1));
			}
		}
		else
		{
			edtNum.setText(String.valueOf(selectSku.RangeLimit1));
		}
		//因为设置了setText，光标会跳到第一位，所以重新设置光标位置
		edtNum.setSelection(edtNum.getText().length());
	}
	
	/**
	 * Checks run in order: a SKU and shop must exist, an activated stored user must exist, the
	 * user must not own the shop, and the count must reach RangeLimit1. An empty field counts as
	 * 0, so it fails the minimum and is reset with a toast instead of being submitted.
	 */
	public void onBuy(View v)
	{
		if(selectSku==null || shopInfo==null)
		{
			ToastUtil.showToast(this, R.string.order_sku_error);
		}
		else
		{
			UserData userData = StoreViewDatas.getUserData(this);
			if (userData != null &&  userData.activate)// 只有在存在登录用户的前提下，才允许购买
			{
				// The logged-in user's UserId is matched against the shop's PerID to block buying
				// from one's own shop.
				if(userData.UserId==shopInfo.PerID)
				{
					ToastUtil.showToast(this, R.string.product_can_not_buyself);
				}
				else
				{
					int lengh = edtNum.getText().length();
					int count = 0;
					if(lengh>0)
					{
						count = Integer.parseInt(edtNum.getText().toString());
					}
					if(lengh<0 || count<selectSku.RangeLimit1)
					{
						ToastUtil.showToast(this, "购买数量不能低于最低起售量");
						edtNum.setText(String.valueOf(selectSku.RangeLimit1));
						edtNum.setSelection(edtNum.getText().length());
					}
					else
					{
						// The order screen receives the SKU, pictures, pay ways, names, shop,
						// count and the allPrice that updatePrice last stored for this count.
						Bundle bundle = new Bundle();
						bundle.putParcelable("SkuItem", selectSku);
						bundle.putParcelableArrayList("Pictures", Pictures);
						bundle.putParcelableArrayList("PayWay", payWay);
						bundle.putString("ProName", ProName);
						bundle.putString("UnitName", UnitName);
						bundle.putParcelable("ShopInfo", shopInfo);
						bundle.putInt("count", count);
						bundle.putDouble("allPrice", allPrice);
						openActivity(ProductOrderActivity.class, bundle);
					}
				}
			}
			else
			{
				//跳转登录
				openActivity(LoginActivity.class);
			}
		}		
	}
	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		
		}
	}
	
	/**
	 * Clears and drops the intent lists and other references before recycleGC and the superclass
	 * teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if(SkuItems!=null && SkuItems.size()>0)
		{
			SkuItems.clear();
			SkuItems = null;
		}
		else
		{
			SkuItems = null;
		}
		if(Pictures!=null && Pictures.size()>0)
		{
			Pictures.clear();
			Pictures=null;
		}
		else
		{
			Pictures = null;
		}
		shopInfo = null;
		selectSku = null;
		recycleGC();
		super.onDestroy();
	}
}
