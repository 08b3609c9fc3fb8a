package com.obtelio.adapter;

import android.content.Context;

import com.obtelio.model.ListModel;

import java.util.ArrayList;

/**
 * Plain-text list adapter for the comics of one list category; the rows are bound as search results.
 */
public class ListAdapter extends SearchAdapter {

	public ListAdapter(ArrayList<ListModel> arrList, Context context) {
		super(arrList, context);
	}

}
