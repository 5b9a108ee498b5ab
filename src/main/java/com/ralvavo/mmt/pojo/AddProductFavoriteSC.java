/*
 * Carries the remaining and current favorite counts as two integers in a nested Data object.
 */
package com.ralvavo.mmt.pojo;

public class AddProductFavoriteSC extends ResponseData {

	public Data Data;
	
	public class Data {
		
		public int LeftFavoriteCount;
		public int FavoriteCount;
		
	}
	
}
