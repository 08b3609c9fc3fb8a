package com.obtelio.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * The offline reader's pager adapter: the same pages as ImageAdapter, from file:// URIs.
 */
public class DLImageAdapter extends ImageAdapter {

	public DLImageAdapter(Context context, ArrayList<String> arrImg) {
		super(context, arrImg);
	}
}
