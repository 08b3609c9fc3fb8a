/*
 * Holds one main-menu grid entry: an icon as a drawable resource id, and its title text.
 */
package com.obtelio.alalal.model;

public class MenuCateModel {
	private int icon;
	private String title;
	public int getIcon() {
		return icon;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
