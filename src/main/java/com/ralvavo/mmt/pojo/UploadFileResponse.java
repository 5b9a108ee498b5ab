/*
 * Extends ResponseData with a private UploadResult payload, reached through getData and setData,
 * holding MD5, Position and TotalSize.
 */
package com.ralvavo.mmt.pojo;

/**
 * 说明：上传文件的返回结果的实体类。
 */
public class UploadFileResponse extends ResponseData{
	
	private  UploadResult Data;
	
	public UploadResult getData() {
		return Data;
	}
	public void setData(UploadResult data) {
		Data = data;
	}
	
	public class  UploadResult{
		public String MD5;
		public int Position;
		public int TotalSize;
	}

}
