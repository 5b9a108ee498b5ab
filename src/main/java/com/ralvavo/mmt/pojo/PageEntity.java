package com.ralvavo.mmt.pojo;

/**
 * 分页实体类
 */
public class PageEntity {
	/**
	 * Paging fields inherited by the product search and shop product requests.
	 */
	public int PageIndex; // 初始页0,如果传-1则表示不进行分页，返回全部数据
	public int PerPageCount; // 0标识不分页
}
