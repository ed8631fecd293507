/*
 * Holds the suggestion items returned for one query string. loadSuggestions sets the backing
 * Vector, and addSuggestions appends items from a second list, skipping labels already covered.
 * limitSuggestionNum trims the list to seven entries. Adding needs loadSuggestions to have been
 * called first, because the Vector starts null; getCount alone treats that as zero.
 */
package com.baidu.search.adapter;

import com.baidu.search.SuggestionFinder;

import java.util.Vector;

public class Suggestions {

	private static final int NUM = 7;
	private static final int RECOMMENT_NUM = 4;
	private Vector<SuggestionFinder.ListDataItem> mSuggestions;
	private final String mQuery;

	public Suggestions(String query) {
		mQuery = query;
	}

	public void loadSuggestions(Vector<SuggestionFinder.ListDataItem> sug) {
		mSuggestions = sug;
	}

	public void addSuggestions(String keyWord, Vector<SuggestionFinder.ListDataItem> sug) {
		int size = sug.size();
		// Short lists are taken whole but also skip the keyword itself. Longer lists contribute
		// only their first four items, checked only for repeats.
		if (size <= RECOMMENT_NUM) {
			for (int i = 0; i < sug.size(); i++) {
				if (!isRepeated(sug.get(i).label) && !keyWord.equals(sug.get(i).label)) {
					mSuggestions.add(sug.get(i));
				}
			}
		} else {
			for (int i = 0; i < RECOMMENT_NUM; i++) {
				if (!isRepeated(sug.get(i).label)) {
					mSuggestions.add(sug.get(i));
				}
			}
		}

	}

	/**
	 * A label counts as repeated when, after trimming, it equals an existing label or appears
	 * inside one. For example, "abc" is repeated if "abcd" is already listed.
	 */
	private boolean isRepeated(String keyWord) {
		boolean flag = false;
		for (int i = 0; i < mSuggestions.size(); i++) {
			String str = mSuggestions.get(i).label;
			str = str.trim();
			keyWord = keyWord.trim();
			if (keyWord.equals(str) || str.contains(keyWord))
				flag = true;
		}
		return flag;
	}

	/**
	 * Keeps the first seven items in the same Vector object, so anyone holding a reference sees
	 * the trimmed list.
	 */
	public void limitSuggestionNum() {
		if (mSuggestions.size() > NUM) {
			Vector<SuggestionFinder.ListDataItem> temp = new Vector<SuggestionFinder.ListDataItem>();
			for (int i = 0; i < NUM; i++) {
				temp.add(mSuggestions.get(i));
			}
			mSuggestions.clear();
			mSuggestions.addAll(temp);
		}
	}

	public String getQueryString() {
		return mQuery;
	}

	public int getCount() {
		return mSuggestions == null ? 0 : mSuggestions.size();
	}

	public String getSuggestionLabel(int index) {
		return mSuggestions.get(index).label;
	}

	public boolean removeSuggestionWithLabel(String sug) {
		if (sug == null) {
			return false;
		}
		int count = mSuggestions.size();
		int position = -1;
		// The scan does not stop at a match, so only the last entry with that label is removed.
		for (int i = 0; i < count; i++) {
			if (sug.equals(mSuggestions.elementAt(i).label)) {
				position = i;
			}
		}
		if (position != -1) {
			mSuggestions.remove(position);
			return true;
		}
		return false;
	}
}
