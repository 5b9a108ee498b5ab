/*
 * Public-field holder for image upload values, with no behavior of its own.
 */
package com.ralvavo.mmt.pojo;

public class UploadImageCS {
	
	public String Stream;
	public int ImgID;
	public int Posotion;
	public int TotalSize;
	public String MD5;
	public String FileExt;
	public int FileTypeID;
}
