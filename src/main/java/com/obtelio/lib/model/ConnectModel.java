/*
 * Plain holder of remote config values. It carries a show flag, two ids, an icon, a title, a link,
 * a package name and a description. appId, devId and link have setters only; the others can also
 * be read back.
 */
package com.obtelio.lib.model;

import java.io.Serializable;

/**
 * The remote config read by JsoupModel.getConnectModel. Serializable, as it travels to
 * MenuCategoryActivity in an Intent.
 */
public class ConnectModel implements Serializable {
	/**
	 * A fixed serialVersionUID keeps an instance readable when it is deserialized by the same
	 * class with changed compiler-generated details.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to false until setShow is called.
	 */
	private boolean show;
	private String appId, devId, icon, title, link, packagename, description;
	public boolean isShow() {
		return show;
	}
	public void setShow(boolean show) {
		this.show = show;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setDevId(String devId) {
		this.devId = devId;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getPackagename() {
		return packagename;
	}
	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
