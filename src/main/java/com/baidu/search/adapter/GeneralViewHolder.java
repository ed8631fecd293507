/*
 * Holds a list row's image and word views and its entry.
 */
package com.baidu.search.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class GeneralViewHolder {
    public ImageView mImage;
    public TextView mWord;

    public GeneralListEntry mEntry;
}
