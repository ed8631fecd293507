/*
 * WebView that requests focus on a touch if it lacks it, then passes the touch on to normal
 * WebView handling.
 */
package com.baidu.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class BaiduWebView extends WebView {
	public BaiduWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if(!isFocused()){
			requestFocus();
		}
		return super.onTouchEvent(event);
	}
	
}
