package com.obtelio.model;

/**
 * A comic entry of the downloads list: icon, title and url, all plain strings.
 */
public class DownLoadModel {
	private String icon;
	private String title;
	private String url;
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
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
