/*
 * A news row that expands or collapses its description when touched near its right edge. Touches
 * right of mSplit, a pixel position picked from the display width, are consumed, and on release
 * they toggle the description, swap the arrow image and keep the item's isExtra flag in step with
 * visibility; MyListView reads that flag to open the item's link. onClick expects the open image's
 * tag to be the row view, whose own tag is the NewsListAdapter.NewsItem.
 */
package com.baidu.search.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.search.R;
import com.baidu.search.adapter.NewsListAdapter;

public class NewsItemView extends RelativeLayout {
    public static final String TAG = "NewsItemView";
    Context  mContext;
    private int mSplit=0;
    WindowManager w;
    View oldView = null;
    public NewsItemView (Context context, AttributeSet  attrs) {
        super(context, attrs);
        Util.LogD(TAG, "NewsItemView ");
        mContext = context;
        w = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE); 
        Display d = w.getDefaultDisplay();
        int width = d.getWidth();

        // touches right of this x position toggle the description
        switch (width) {
            // Any other width splits 60 pixels from its right edge.
            case 240:
                // A width of 240 leaves 50 pixels on the right, 320 leaves 60 and 480 leaves 70.
                mSplit = 190;
                break;
            case 320:
                mSplit = 260;
                break;
            case 480:
                mSplit = 410;
                break;
            case 800:
                mSplit = 740;
            default:
                mSplit = width - 60;
                break;
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        float x = event.getX();
        float y = event.getY();
        Util.LogD(TAG, "NewsItemView x = "+x+" y = "+y);
        int action =event.getAction();
        boolean status = false;
        if (x>mSplit) {
            if (action == MotionEvent.ACTION_UP) {
                onClick(findViewById(R.id.open));
            }
            // Every touch action right of the split is consumed, so down and move events never
            // reach the row, and only ACTION_UP fires the toggle.
            status = true;
        } else {
            status = super.onTouchEvent(event);
        }
        return status;
    }
    public void onClick(View v) {
        int id = v.getId();
        Util.LogD(TAG, "onClick id = "+id);
        View tagView = (View)v.getTag();
        // If a different row was the last one clicked, it is collapsed and its item's isExtra is
        // cleared before this row toggles.
        if (oldView!=null) {
            if(!oldView.equals(tagView)) {
                Util.LogD(TAG, "click diffent view");
                View desv = oldView.findViewById(R.id.description);
                desv.setVisibility(View.GONE);
                ImageView iv = (ImageView) oldView.findViewById(R.id.open);
                iv.setImageResource(R.drawable.des_down);
                ((NewsListAdapter.NewsItem) oldView.getTag()).isExtra = false;
            }
        }
        NewsListAdapter.NewsItem ni = (NewsListAdapter.NewsItem) tagView.getTag();
        ImageView iv = (ImageView) v;
        View desv = tagView.findViewById(R.id.description);
        if (desv.getVisibility() == View.VISIBLE) {
            desv.setVisibility(View.GONE);
            iv.setImageResource(R.drawable.des_down);
            ni.isExtra=false;
        } else  {                
            desv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.des_up); 
            ni.isExtra=true;
        }
        // Stores the same item back on the row; oldView then remembers this row for the next
        // click.
        tagView.setTag(ni);
        oldView = tagView;
    }  

}
