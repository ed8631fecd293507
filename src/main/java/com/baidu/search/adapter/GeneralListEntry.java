/*
 * Plain holder with public fields; unset fields stay 0 or null.
 */
package com.baidu.search.adapter;

/**
 * One history row: its type, the word shown and the link stored with it.
 */
public class GeneralListEntry {
	public int Type;
	public String Word;
	public String Link;
}
