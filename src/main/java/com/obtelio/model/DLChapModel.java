/*
 * A downloaded chapter: its title, the folder path where its pages were saved, and an optional
 * in-memory Bitmap.
 */
package com.obtelio.model;

import android.graphics.Bitmap;

public class DLChapModel {
	private String title;
	/**
	 * Folder path read back when the chapter is opened offline or removed.
	 */
	private String path;
	private Bitmap bmp;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public Bitmap getBmp() {
		return bmp;
	}
	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}
}
