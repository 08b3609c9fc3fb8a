package com.obtelio.adapter;

import android.content.Context;

import com.obtelio.model.TypeModel;

import java.util.ArrayList;

/**
 * Plain-text list adapter for the comics of one genre; the rows are bound as search results.
 */
public class TypeAdpater extends SearchAdapter {

	public TypeAdpater(ArrayList<TypeModel> arrType, Context context) {
		super(arrType, context);
	}

}
