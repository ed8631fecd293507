/*
 * Supplies six menu entries for a PopupMenu, each pairing an icon from iconArray with a label from
 * text at the same index, so the two arrays must stay the same length and order. Each row forwards
 * its click to the menu with its position.
 */
package com.baidu.search.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.search.R;
import com.baidu.search.controls.PopupMenu;

public class MenuListAdapter extends BaseAdapter {
    String TAG = "MenuListAdapter";

    int[] iconArray = { R.drawable.search_web, R.drawable.corpus_icon_web,
            R.drawable.search_application, R.drawable.search_app_contacts,
            R.drawable.search_app_music, R.drawable.search_app_smsmms, };

    int[] text = { R.string.allitems, R.string.web_search_item, R.string.applications,
            R.string.contacts, R.string.musics, R.string.messages, };

    private PopupMenu menu;

    private Context mContext;

    private LayoutInflater mInflater;

    public MenuListAdapter(Context context, PopupMenu menu) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.menu = menu;
    }

    /**
     * Counts iconArray only, so text must hold at least as many labels.
     */
    public int getCount() {
        return iconArray.length;
    }

    public Object getItem(int position) {
        // Returns the icon resource id, or null for a position outside the array.
        return ((position >= 0) && (position < getCount())) ? iconArray[position] : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call rather than reusing convertView, so each row gets a
        // fresh listener bound to its own position.
        View view = mInflater.inflate(R.layout.imageitem, null);
        TextView tv = (TextView) view.findViewById(R.id.ItemText);
        tv.setText(mContext.getString(text[position]));
        ImageView iv = (ImageView) view.findViewById(R.id.ItemImage);
        iv.setImageResource(iconArray[position]);
        final int fPosition = position;
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("dasfdsffdsasdffds", "" + fPosition);
                menu.OnItemClicked(fPosition);
            }

        });
        return view;
    }
}
