/*
 * Holds a list of Version entries, each with name, code, update time, app URL, constraint flag and
 * remark.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

/**
 * 说明：app升级的 pojo类
 */
public class VersionUpgrade {

	public List<Version> version_upgrade;
	public class Version{
		public String verName;
		public int verCode;
		public String updateTime;
		public String appUrl;
		public boolean isConstraint;
		public String remark;
	}
}
