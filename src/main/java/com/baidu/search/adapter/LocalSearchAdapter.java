/*
 * Shows local search results as list rows, choosing the icon and texts for each from its flag. The
 * constructor copies the given items into its own list, so later changes to the caller's list do
 * not show. getView reuses rows through a LocalHolder tag and hands each one to SetView. For flag
 * 4, handleNumber splits the text into phone numbers and drops country prefixes, and displayAdress
 * then swaps each number for a contact name from the supplied map.
 */
package com.baidu.search.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.search.LocalSearchActivity;
import com.baidu.search.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalSearchAdapter extends BaseAdapter {

    /**
     * Caches a row's child views so a recycled row skips repeated findViewById lookups.
     */
    class LocalHolder {
        TextView draft;

        ImageView itemIcon;

        TextView text1;

        TextView text2;
    }

    String TAG = "LocalSearchAdapter";

    Context mContext;

    ArrayList<LocalSearchActivity.LocalSearchItem> mLinkedText;

    Resources mResources;

    private LayoutInflater mInflater;

    private HashMap<String, String> mContact;

    private int myFlag;

    public View footer;

    public LocalSearchAdapter(Context context, ArrayList<LocalSearchActivity.LocalSearchItem> items, int flag,
            HashMap<String, String> contact) {

        mContext = context;
        mLinkedText = new ArrayList<LocalSearchActivity.LocalSearchItem>();

        mInflater = LayoutInflater.from(mContext);
        mResources = mContext.getResources();
        myFlag = flag;
        mContact = contact;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                mLinkedText.add(items.get(i));
            }
        }
    }

    private boolean isLastItem(int position) {
        if (position == getCount() - 1) {
            return true;
        }
        return false;
    }

    private void setFlag(int flag) {
        myFlag = flag;
    }

    @Override
    public int getCount() {
        Log.d("BaiduSearch2", "myFlag=" + myFlag);
        return mLinkedText.size();
    }

    @Override
    public Object getItem(int position) {
        Log.d("BaiduSearch2", "getItem=" + position);
        return mLinkedText.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        LocalHolder holder;
        Log.d("BaiduSearch2", "position=" + position + "convertView=" + convertView
                + "getCount()=" + getCount());
        // A position equal to the item count gets the footer view instead of a result row.
        if (position == mLinkedText.size()) {
            rowView = footer;
        } else {
            // The footer carries no LocalHolder tag, so it is never recycled as a result row; a
            // fresh row is inflated instead.
            if ((rowView == null) || (rowView == footer)) {
                rowView = mInflater.inflate(R.layout.xlocal_search_item, null);
                holder = new LocalHolder();
                holder.text1 = (TextView) rowView.findViewById(R.id.search_result_text1);
                holder.text2 = (TextView) rowView.findViewById(R.id.search_result_text2);
                holder.itemIcon = (ImageView) rowView.findViewById(R.id.search_item_icon);
                rowView.setTag(holder);
            } else {
                holder = (LocalHolder) rowView.getTag();
            }
            SetView(holder, position);
        }

        return rowView;
    }

    private void SetView(LocalHolder holder, int position) {

        ImageView itemIcon = holder.itemIcon;
        TextView text1 = holder.text1;
        TextView text2 = holder.text2;

        // Leaves the row unchanged if the layout lacks any of the three views.
        if (null == itemIcon || null == text1 || null == text2) {
            return;
        }
        int mFlag = mLinkedText.get(position).flag;
        Log.d(TAG, "in localSearch flag=" + mFlag);
        String str = mLinkedText.get(position).getText1();
        // An empty first text is shown as the not_know string.
        if ("".equals(str)) {
            str = mContext.getString(R.string.not_know);
        }
        // Flag 0 uses a fixed web icon and a blank second line. Flag 1 uses the item's own
        // drawable with the applications hint. Flags 2 and 3 use an image resource with the item's
        // second text, and flag 4 also maps numbers to contact names. Other flags leave a recycled
        // row's old content.
        switch (mFlag) {
        case 0:
            Drawable d1 = mContext.getResources().getDrawable(R.drawable.corpus_icon_web);
            itemIcon.setImageDrawable(d1);
            text1.setText(str);
            text2.setText("");
            break;
        case 1:
            d1 = mLinkedText.get(position).getDrawable();
            Log.d(TAG, "d=" + d1);
            itemIcon.setImageDrawable(d1);

            text1.setText(str);
            text2.setText(R.string.applications_hint);
            break;
        case 2:

            itemIcon.setImageResource(mLinkedText.get(position).getImage());
            text1.setText(str);
            text2.setText(mLinkedText.get(position).getText2());
            break;
        case 3:

            itemIcon.setImageResource(mLinkedText.get(position).getImage());
            text1.setText(str);
            text2.setText(mLinkedText.get(position).getText2());
            break;
        case 4:
            itemIcon.setImageResource(mLinkedText.get(position).getImage());
            Log.d(TAG, "in adapter************str=" + str + "mContact=" + mContact);
            String[] addresses = handleNumber(str);
            String addressDis = displayAdress(addresses);
            text1.setText(addressDis);
            Log.d(TAG, "addressDis=" + addressDis);
            text2.setText(mLinkedText.get(position).getText2());
            break;
        default:
            break;
        }
    }

    /**
     * Splits on semicolons and strips +86, 86 or + from the start of each part, checked in that
     * order so +86 loses all three characters rather than only the plus; e.g.
     * "+86123;86456;+789;000" becomes 123, 456, 789 and 000.
     */
    private String[] handleNumber(String number) {
        String[] numbers;
        if (number.contains(";")) {
            numbers = number.split(";");
        } else {
            numbers = new String[] { number };
        }
        for (int i = 0; i < numbers.length; i++) {
            String newNumber = numbers[i];
            if (newNumber.startsWith("+86")) {
                numbers[i] = newNumber.substring(3);
            } else if (newNumber.startsWith("86")) {
                numbers[i] = newNumber.substring(2);
            } else if (newNumber.startsWith("+")) {
                numbers[i] = newNumber.substring(1);
            }
        }
        return numbers;

    }

    /**
     * Replaces each number found as a key in mContact with its value, writing in place into the
     * array, and joins the results with semicolons; e.g. ["123", "456"] with 123 mapped to X gives
     * "X;456".
     */
    private String displayAdress(String[] addresses) {
        if (mContact == null) {
            ;
        }
        String displayAdress = "";
        for (int i = 0; i < addresses.length; i++) {
            String str = mContact.get(addresses[i]);
            if (str != null) {
                addresses[i] = str;
            }
            if (i != 0) {
                displayAdress = displayAdress + ";";
            }
            displayAdress = displayAdress + addresses[i];
        }

        return displayAdress;

    }
}
