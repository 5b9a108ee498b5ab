package com.ralvavo.mmt.pojo;

/**
 * This type also fills the category list in AdvertiseInfoSC.
 */
public class MCodexsInfo {

	// 分类ID
	public int MTypeID;
	// 分类内容
	public String MName;
	// 品牌ID
	public int MbID;
	// 格式化的首字母(暂时不需要)
	public String MPinYin;
	public boolean isLine;// 没有截断绘图需要把最后的分线删除 false删除
	
}
