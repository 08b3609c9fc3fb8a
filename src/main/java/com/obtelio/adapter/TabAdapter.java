/*
 * Serves a fixed set of pager pages, looking up each fragment and its tab title by the same index.
 */
package com.obtelio.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabAdapter extends FragmentPagerAdapter {

	private Fragment[] arrFragment;
	private String[] arrTitle;

	public TabAdapter(FragmentManager fm, Fragment[] arrFragment,
			String[] arrTitle) {
		super(fm);
		this.arrFragment = arrFragment;
		this.arrTitle = arrTitle;
	}

	@Override
	public Fragment getItem(int position) {
		return arrFragment[position];
	}

	@Override
	public int getCount() {
		return arrFragment.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// arrTitle must be at least as long as arrFragment, or a title lookup fails with an index
		// exception.
		return arrTitle[position];
	}

}
