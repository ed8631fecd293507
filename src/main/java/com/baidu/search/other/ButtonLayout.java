/*
 * A RelativeLayout that leaves touches inside its first child unconsumed and consumes those
 * outside it, falling back to normal handling when it has no children.
 */
package com.baidu.search.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ButtonLayout extends RelativeLayout {
	String TAG = "ButtonLayout";
	public ButtonLayout(Context context){
		super(context);
	}
	public ButtonLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public boolean onTouchEvent(MotionEvent ev){
		float eventX = ev.getX();
		float eventY = ev.getY();
		Util.LogD(TAG, "ButtonLayout x = " + eventX + " y = " + eventY);
		ev.getAction();
		int count = this.getChildCount();
		Util.LogD(TAG, "ButtonLayout count = " + count);
		// 只检查第一个子视图：触点在其内部时不消费事件，否则消费
		if (count > 0) {
			View v = this.getChildAt(0);
			// The bounds test is strict, so a touch exactly on the child's edge counts as outside
			// and is consumed.
			return !(eventX > v.getLeft() && eventX < v.getRight() && eventY > v.getTop() && eventY < v.getBottom());
		}
		return super.onTouchEvent(ev);
		
	}
}
