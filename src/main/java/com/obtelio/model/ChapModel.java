/*
 * A chapter row: its title and url, an icon, and the title and url of the comic it belongs to. It
 * can also hold a decoded Bitmap in memory. All fields start null until set.
 */
package com.obtelio.model;

import android.graphics.Bitmap;

public class ChapModel {
	private String title;
	private String url;
	private String icon;
	private String urlComic;
	private String titleComic;
	/**
	 * A Bitmap held here stays in memory as long as the model is referenced.
	 */
	private Bitmap bmp;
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
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getUrlComic() {
		return urlComic;
	}
	public void setUrlComic(String urlComic) {
		this.urlComic = urlComic;
	}
	public String getTitleComic() {
		return titleComic;
	}
	public void setTitleComic(String titleComic) {
		this.titleComic = titleComic;
	}
	public Bitmap getBmp() {
		return bmp;
	}
	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}
}
