/*
 * Makes a trackball press or D-pad center on the selected news item open its link when that item's
 * isExtra flag is set, and otherwise lets ListView handle the event as usual. NewsItemView sets
 * isExtra while a row's description is expanded.
 */
package com.baidu.search.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.baidu.search.BaiduSearch;
import com.baidu.search.adapter.NewsListAdapter;

/**
 * A list of NewsListAdapter.NewsItem. A trackball press or D-pad center on an item with isExtra
 * set opens its url in the browser. The context must be a BaiduSearch.
 */
public class MyListView extends ListView {
    Context mContext;
    /**
     * List type 1 shifts the selected id by one before the item lookup.
     */
    private int type = 0 ;
    String TAG = "MyListView====";
    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    public void setListType(int _type) {
        type = _type;
    }
    @Override
    public boolean dispatchTrackballEvent   (MotionEvent ev) {
        Util.LogD(TAG, " dispatchTrackballEvent ===================== "+ev.getAction() +"    "+ ev.getX()+"    "+ ev.getY()+"  "+ev.getMetaState());
        if(ev.getAction() == MotionEvent.ACTION_DOWN && getSelectedItemId() != INVALID_ROW_ID) {
            // The selected item id is passed to getItem as a position, so this works only while
            // the adapter's ids match its positions; with type 1, selected id 4 reads item 5.
            long id = getSelectedItemId();
            if(type == 1) {
                id += 1;
            }
            Util.LogD(TAG, " dispatchTrackballEvent ======== action down selectedid = "+id);
            NewsListAdapter.NewsItem nl = (NewsListAdapter.NewsItem)getAdapter().getItem((int)id);
            if (nl.isExtra){
                BaiduSearch b = (BaiduSearch) mContext;
                b.openBrowser(mContext, nl.url);
                // Returning true consumes the press, so ListView does not also run its own click
                // handling.
                return true;
            }
        }
        return super.dispatchTrackballEvent(ev);
    }
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        int action = event.getAction();
        Util.LogD(TAG, " onKeyDown=============== action = "+action+" keycode = "+keyCode);
        if(action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                && getSelectedItemId() != INVALID_ROW_ID) {
            long id = getSelectedItemId();
            if(type == 1) {
                id += 1;
            }
            Util.LogD(TAG, " onKeyDown ======== action down selectedid = "+id);
            NewsListAdapter.NewsItem nl = (NewsListAdapter.NewsItem)getAdapter().getItem((int)id);
            // A null item falls through to the default key handling.
            if (nl != null){
                if(nl.isExtra) {
                    BaiduSearch b = (BaiduSearch) mContext;
                    b.openBrowser(mContext, nl.url);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
