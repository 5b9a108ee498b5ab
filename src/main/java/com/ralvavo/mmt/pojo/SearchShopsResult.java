package com.ralvavo.mmt.pojo;

/** 
 * @描 述： 搜索店铺返回结果
 */
public class SearchShopsResult {
}
