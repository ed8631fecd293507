/*
 * flag is the chosen row's position, passed on by PopupMenu.OnItemClicked.
 */
package com.baidu.search.controls;

/**
 * Told which row of a PopupMenu was chosen.
 */
public interface OnPopupMenuListener {
	void onMenuClicked(int flag);
}
