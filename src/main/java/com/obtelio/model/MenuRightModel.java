package com.obtelio.model;

/**
 * A menu row with a title, a target url and an icon as a drawable resource id.
 */
public class MenuRightModel {
	private String title;
	private String url;
	/**
	 * Resource id; 0 means none was set.
	 */
	private int icon;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getIcon() {
		return icon;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}
}
