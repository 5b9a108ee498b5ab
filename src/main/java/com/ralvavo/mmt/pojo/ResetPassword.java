/*
 * Password reset response whose Data field is a DataEntity.
 */
package com.ralvavo.mmt.pojo;

public class ResetPassword extends ResponseData {
	public DataEntity Data;

	private class Data {
		public String Password;
	}
}
