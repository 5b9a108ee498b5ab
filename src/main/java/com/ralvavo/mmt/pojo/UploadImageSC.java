/*
 * Extends ResponseData with a Data payload of MD5, Position and TotalSize.
 */
package com.ralvavo.mmt.pojo;

public class UploadImageSC extends ResponseData {

	public UploadImageSC.Data Data;

	public class Data{
		public String MD5;
		public int Position;
		public int TotalSize;
	}
}
