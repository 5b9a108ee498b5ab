/*
 * Holds four HotMCodex items, one per slot of a special layout: a top slot and three bottom
 * positions.
 */
package com.ralvavo.mmt.pojo;

/**
 * 热销商品的特殊布局需要的商品
 */
public class HotMCodexsSpecialEntity {

	public HotMCodex hotMCodexTop;
	public HotMCodex hotMCodexBottomLeft;
	public HotMCodex hotMCodexBottomHeader;
	public HotMCodex hotMCodexBottomFooter;
	
}
