/*
 * Feeds an Android list with hot-word rows built from an array of BaiduSearch.LinkedText items. On
 * construction and on every setList call, setBitmap decodes a ranking badge image for each of the
 * first ten items and stores it on the item. getView then only reads prepared data: it fills the
 * title, search text and badge of a reused or newly inflated row, and tags the row with its item
 * for click handlers.
 */
package com.baidu.search.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.search.BaiduSearch;
import com.baidu.search.R;

public class HotwordListAdapter extends BaseAdapter {
    String TAG = "HotwordListAdapter";

    Context mContext;

    private LayoutInflater mInflater;

    BaiduSearch.LinkedText[] mLinkedText;

    Resources mResources;

    public HotwordListAdapter(Context context, BaiduSearch.LinkedText[] linkedText) {
        mContext = context;
        mLinkedText = linkedText;
        mInflater = LayoutInflater.from(mContext);
        mResources = mContext.getResources();
        setBitmap();
    }

    /**
     * Reuses convertView when the list offers one; the item set as the row's tag lets a click
     * handler recover the LinkedText without a position lookup.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.xlist_hotword_item, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        String des = mLinkedText[position].mDescription;
        title.setText(des);
        TextView srch = (TextView) convertView.findViewById(R.id.srch);
        srch.setText(mLinkedText[position].mSrchs);

        ImageView indicater = (ImageView) convertView.findViewById(R.id.indicater);
        indicater.setImageBitmap(mLinkedText[position].mIndicater);
        convertView.setTag(mLinkedText[position]);

        return convertView;
    }

    /**
     * Maps a position to its badge drawable, e.g. 0 gives hot1 and 9 gives hot10; any other
     * position yields null.
     */
    Bitmap getBitmap(int position) {
        Bitmap result = null;
        switch (position) {
        case 0:
            result = BitmapFactory.decodeResource(mResources, R.drawable.hot1);
            break;
        case 1:
            result = BitmapFactory.decodeResource(mResources, R.drawable.hot2);
            break;
        case 2:
            result = BitmapFactory.decodeResource(mResources, R.drawable.hot3);
            break;
        case 3:
            result = BitmapFactory.decodeResource(mResources, R.drawable.hot4);
            break;
        case 4:
            result = BitmapFactory.decodeResource(mResources, R.drawable.hot5);
            break;
        case 5:
            result = BitmapFactory.decodeResource(mResources, R.drawable.hot6);
            break;
        case 6:
            result = BitmapFactory.decodeResource(mResources, R.drawable.hot7);
            break;
        case 7:
            result = BitmapFactory.decodeResource(mResources, R.drawable.hot8);
            break;
        case 8:
            result = BitmapFactory.decodeResource(mResources, R.drawable.hot9);
            break;
        case 9:
            result = BitmapFactory.decodeResource(mResources, R.drawable.hot10);
            break;
        default:
            break;
        }
        return result;
    }

    @Override
    public final int getCount() {
        return mLinkedText.length;
    }

    @Override
    public final Object getItem(int position) {
        return mLinkedText[position];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the array by reference, re-decodes the badges onto the new items, then tells the
     * list to redraw.
     */
    public void setList(BaiduSearch.LinkedText[] items) {
        mLinkedText = items;
        setBitmap();
        notifyDataSetChanged();
    }

    /**
     * Writes badges for indices 0 to 9 regardless of array length, so the array must hold at least
     * ten items.
     */
    public void setBitmap() {
        for (int i = 0; i < 10; i++) {
            mLinkedText[i].mIndicater = getBitmap(i);
        }
    }

}
