package com.baidu.search.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;

import com.baidu.search.R;
import com.baidu.search.other.Util;

import java.util.HashMap;
import java.util.Random;

/**
 * Reads saved history from the "BaiduSearch" preferences into a fixed array of 30 slots.
 * getCount() reports how many slots are loaded.
 */
public class HistoryAdapter {
    private static final String TAG = "BaiduSearch.HistoryAdapter";

    public static final String APP_NAME = "BaiduQuickSearch";

    public static final int ENTRY_TYPE_HISTORY = 3;

    /**
     * Follows a tab in the placeholder row's text, so the link part of the "no history" entry
     * holds this tag instead of a link.
     */
    public static final String NO_HISTORY_TAG = "{123DA961-85EE-4607-92FA-C72E5DC58900}";

    Random mRand;

    private Context mContext;

    private SharedPreferences mSP;

    private final int mState;

    private int mHistoryCountReal;

    private int mHistoryCount;

    private Bitmap mIconHistory;

    private String[] mHistoryItems;

    private LayoutInflater mInflater;

    private HashMap<Integer, GeneralListEntry> mListItemHash;

    public HistoryAdapter(Context context) {
        mState = ENTRY_TYPE_HISTORY;
        mHistoryCountReal = 0;
        mHistoryCount = 0;

        mContext = context;
        mSP = context.getSharedPreferences("BaiduSearch", Context.MODE_PRIVATE);
        mRand = new Random();
        mListItemHash = new HashMap<Integer, GeneralListEntry>();
        mInflater = LayoutInflater.from(context);

        final int MAX_HISTORY_COUNT = 30;
        // The array must exist before loadHistory(), because it clears all 30 slots first.
        mHistoryItems = new String[MAX_HISTORY_COUNT];
        loadHistory();
    }

    /**
     * Load history items from shared preferences.
     */
    public void loadHistory() {
        Util.LogD(TAG, "==============================in loadHistory");
        // Clearing first makes slots past the new count read as "" instead of keeping old items.
        // The stored count is used as is and must stay within the 30 slots.
        clearHistory();
        String HISTORY_COUNT = "history_count";
        String HISTORY_ITEM = "history_item";
        mHistoryCountReal = mSP.getInt(HISTORY_COUNT, 0);
        for (int i = 0; i < mHistoryCountReal; i++) {
            // Each item sits under "history_item" plus its index, e.g. "history_item0". A missing
            // key reads as "".
            mHistoryItems[i] = mSP.getString(HISTORY_ITEM + i, "");
            Util.LogD(TAG, "==============================mHistoryItems[i]=" + mHistoryItems[i]);
        }

        // Both counts end up equal to the stored count.
        mHistoryCount = mHistoryCountReal == 0 ? 0 : mHistoryCountReal;
    }


    public int getHistoryCount() {
        return mHistoryCountReal;
    }

    public String getHistoryItem(int idx) {
        return mHistoryItems[idx];
    }

    /**
     * Returns only the word part of each item, the text before the first tab. For example,
     * "abc\tlink" gives "abc". Items without a tab come back whole.
     */
    public String[] getRealHistoryList() {
        String[] real = new String[mHistoryCount];
        for (int i = 0; i < mHistoryCountReal; i++) {
            String temp = mHistoryItems[i];
            if (temp.contains("\t")) {
                temp = temp.substring(0, temp.indexOf("\t"));
            }

            Util.LogD(TAG, "temp = " + temp);
            real[i] = temp;
        }
        return real;
    }

    public void clearHistory() {
        mHistoryCountReal = 0;
        mHistoryCount = 0;
        final int MAX_HISTORY_COUNT = 30;
        for (int i = 0; i < MAX_HISTORY_COUNT; i++) {
            // Slots are reset to "" rather than null because callers call contains() and indexOf()
            // on them.
            mHistoryItems[i] = "";
        }
        mListItemHash.clear();
    }


    public int getCount() {
        return mHistoryCount;
    }

    public Object getItem(int position) {
        // Returns the position itself, not the stored item.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds an entry from "word<TAB>link" text. Id 0 maps to the newest item, the last slot: with
     * 5 items, id 0 reads slot 4. When id runs past the stored items, a "no history" placeholder
     * is used. Returns null when the text has no tab.
     */
    private GeneralListEntry getEntry(int type, int id) {
        String strRaw = "";
        String ENTRY_DELIM = "\t";
        GeneralListEntry entry = null;

        if (null == mSP) {
            return entry;
        }

        switch (type) {
        case ENTRY_TYPE_HISTORY:
            int i = mHistoryCountReal - 1 - id;
            if (i < 0) {
                strRaw = mContext.getString(R.string.no_history) + ENTRY_DELIM + NO_HISTORY_TAG;

            } else {
                strRaw = mHistoryItems[i];
            }
            break;
        default:
            break;
        }
        int nSep = strRaw.indexOf('\t');

        // A tab at the very end gives an empty link.
        if (-1 != nSep && nSep < strRaw.length()) {
            entry = new GeneralListEntry();
            entry.Type = type;
            entry.Word = strRaw.substring(0, nSep);
            entry.Link = strRaw.substring(nSep + 1);
        }
        return entry;
    }

    /**
     * Generate unique raw data for each list item.
     *
     * @param id Id of the item in list which would be populate unique data.
     * @param itemIndex An array contains already generated data's index. Each new generated data index would write to the string in this array.
     * @param count The count of list item.
     * @param countReal The count of the available data.
     * @param strPrefix The prefix used by getSpecifiedRawData().
     * @param bUseData Flag whether use data from some string array rather than prefs.
     * @param itemData The data strings array, use only if bUseData is true.
     * @return The string data.
     */
    private String getRawData(int id, int[] itemIndex, int count, int countReal, String strPrefix,
            boolean bUseData, String[] itemData) {
        String strRaw;
        // A negative index marks an item with no data yet. An item that already has an index is
        // just read again. countReal must be positive for nextInt(). It must also be larger than
        // the number of indices held by other items, or no unused index exists and the loop never
        // ends.
        if (itemIndex[id] < 0) {
            boolean bDup = false;
            do {
                int old_id = itemIndex[id];
                do {
                    itemIndex[id] = mRand.nextInt(countReal);

                } while (itemIndex[id] == old_id); // Select a new index which is different from before.
                strRaw = getSpecifiedRawData(id, itemIndex, strPrefix, bUseData, itemData);
                int nSep = strRaw.indexOf('\t');
                // isInHistory() always returns false, so this check never marks a duplicate by
                // itself.
                if (nSep > 0 && !bUseData) {
                    String recommends = strRaw.substring(0, nSep);
                    bDup = isInHistory(recommends);
                } else {
                    bDup = false;
                }
                for (int i = 0; i < count; i++) {
                    int nExistIdx = itemIndex[i];
                    // -1 marks other items that have no index yet, so they are skipped.
                    if (i != id && nExistIdx != -1 && nExistIdx == itemIndex[id]) //TO make sure itemIndex[id] is unique
                    {
                        bDup = true;
                        break;
                    }
                }
            } while (bDup); // If itemIndex[id] has been selected by another item, choose a new one.
        } else {
            strRaw = getSpecifiedRawData(id, itemIndex, strPrefix, bUseData, itemData);
        }
        return strRaw;
    }

    /**
     * Get data from set group by the parameters specified.
     * @param id The id of item.
     * @param itemIndex The index array.
     * @param strPrefix The prefix of pref.
     * @param bUseData Whether to use external data.
     * @param itemData The external data.
     * @return The string data return from pref or external string array.
     */
    private String getSpecifiedRawData(int id, int[] itemIndex, String strPrefix, boolean bUseData,
            String[] itemData) {
        String strRaw;
        // The preference key is the prefix plus the chosen index, e.g. prefix "x" with index 7
        // reads "x7".
        strRaw = bUseData ? itemData[itemIndex[id]] : mSP.getString(strPrefix + itemIndex[id], "");
        return strRaw;
    }

    /**
     * Checks whether the recommends is in the history list; always returns false.
     * @param recommends The keywords
     * @return The boolean representation
     */
    private boolean isInHistory(String recommends) {
        return false;
    }

}
