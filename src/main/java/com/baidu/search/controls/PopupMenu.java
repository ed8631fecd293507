/*
 * The constructor builds a white ListView over MenuListAdapter, which is handed this menu, and
 * wraps it in a focusable popup that foldPopupWindow toggles under the anchor.
 */
package com.baidu.search.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.search.adapter.MenuListAdapter;

/**
 * The search-scope menu under the logo button: MenuListAdapter's rows in a popup window. A chosen
 * row closes the popup and is handed to the listener by its position.
 */
public class PopupMenu {
	private final View mAnchor;
	private final OnPopupMenuListener mListener;
	private final PopupWindow mPopup;

	public PopupMenu(Context context, View anchor, OnPopupMenuListener listener) {
		mAnchor = anchor;
		mListener = listener;
		ListView list = new ListView(context);
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(new MenuListAdapter(context, this));
		// Wrap-content size in both directions; the last argument makes the popup focusable, so it
		// takes key input while open.
		mPopup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Lets a touch outside the popup dismiss it.
		mPopup.setOutsideTouchable(true);
	}

	/**
	 * Opens the popup under the anchor, or closes it when it is open.
	 */
	public void foldPopupWindow() {
		if (mPopup.isShowing())
			closePopupWindow();
		else
			mPopup.showAsDropDown(mAnchor);
	}

	public boolean isShowing() {
		return mPopup.isShowing();
	}

	public void closePopupWindow() {
		mPopup.dismiss();
	}

	/**
	 * An open popup is placed under the anchor again for the new screen.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (mPopup.isShowing()) {
			// Dismissed and shown again, so the drop-down is measured and placed against the
			// anchor's new position.
			mPopup.dismiss();
			mPopup.showAsDropDown(mAnchor);
		}
	}

	public void OnItemClicked(int position) {
		// Closed before the listener runs, so the listener may open the menu again.
		closePopupWindow();
		mListener.onMenuClicked(position);
	}
}
