/*
 * Serializable search history entry holding the keyword, the last search time and how often it was
 * searched.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

/**
 * 描 述：搜索历史
 */
public class SearchHistory implements Serializable{
	public int ID;
	/**	搜索关键字	**/
	public String Search_Key;
	/**	搜索时间	**/
	public String Search_LastTime;
	/**	搜索数量	**/
	public int Search_count;

}
