/*
 * Reads debug overrides from the private preferences file named "debug". Each method first checks
 * that the stored "key" string equals DEBUG_VALIDATION_KEY and that "is_enabled" is true; only
 * then does it read its own preference, and otherwise it returns its built-in default or leaves
 * state unchanged. Apart from Util.is_log the methods share no state, and each rereads the
 * preferences, so they can be called in any order.
 */
package com.baidu.search.other;

import android.content.Context;
import android.content.SharedPreferences;

public class DebugHelpper {
    
    private static final String TAG = "BaiduSearch.DebugHelpper";
    private static final String perf = "debug";
    private static final String DEBUG_VALIDATION_KEY = "{28AC3019-7386-48d7-A6E3-CF61FB0807D6}";
    
    public static void updateLogLevel(Context ctx) {
        boolean mIsValid = false;
        SharedPreferences mSP = null;
        mSP = ctx.getSharedPreferences(perf, Context.MODE_PRIVATE);
        // A missing key falls back to a default that does not match the validation key, leaving
        // the override off.
        String key = mSP.getString("key", "asdf");
        if(key.equals(DEBUG_VALIDATION_KEY) == true) {
            boolean mIsEnabled = mSP.getBoolean("is_enabled", false);
            if(mIsEnabled == true) {
                mIsValid= true;
            }
        }
        // When the override is not enabled, Util.is_log keeps whatever value it already had.
        if(mIsValid == true) {
            // Only the sign of log_level counts: 5 gives is_log 1, -3 gives -1, and 0 or a missing
            // value gives 0.
            int mLevel = mSP.getInt("log_level", 0);
            if(mLevel > 0) {
                Util.is_log = 1;
            }else if(mLevel < 0) {
                Util.is_log = -1;
            }else {
                Util.is_log = 0;
            }
        }
    }
    
    public static boolean ignoreHotwordsTimeStamp(Context ctx) {
        boolean mIsValid = false;
        boolean mIgnore = false;
        SharedPreferences mSP = null;
        mSP = ctx.getSharedPreferences(perf, Context.MODE_PRIVATE);
        String key = mSP.getString("key", "asdf");
        if(key.equals(DEBUG_VALIDATION_KEY) == true) {
            boolean mIsEnabled = mSP.getBoolean("is_enabled", false);
            if(mIsEnabled == true) {
                mIsValid= true;
            }
        }
        if(mIsValid == true) {
            // Returns false whenever the override is not enabled, even if ignore_hotword_timestamp
            // is stored as true.
            mIgnore = mSP.getBoolean("ignore_hotword_timestamp", false);
            if(mIgnore == true) {
                Util.LogD(TAG, "hot word timestamp is ignored.");
            }
        }
        return mIgnore;
    }
    
    public static String getHotwordURL(Context ctx) {
        boolean mIsValid = false;
        String defaultURL = "http://r9.mo.search.example/bdmobile/hotword.do?";
        SharedPreferences mSP = null;
        mSP = ctx.getSharedPreferences(perf, Context.MODE_PRIVATE);
        String key = mSP.getString("key", "asdf");
        if(key.equals(DEBUG_VALIDATION_KEY) == true) {
            boolean mIsEnabled = mSP.getBoolean("is_enabled", false);
            if(mIsEnabled == true) {
                mIsValid= true;
            }
        }
        // Starts from the built-in default, so a failed validation check returns it unchanged.
        String mURL = defaultURL;
        if(mIsValid == true) {
            boolean mOverride = mSP.getBoolean("override_hotword_url", false);
            if(mOverride == true) {
                mURL = mSP.getString("hotword_url", "");
                // An override switched on with an empty or missing hotword_url falls back to the
                // default; both log lines are then written, the second showing the default.
                if(mURL.equals("")) {
                    mURL = defaultURL;
                    Util.LogD(TAG, "No hotword_url supplied, use default");
                }
                Util.LogD(TAG, "Hotword URL overrided to: "+mURL);
            }
        }
        return mURL;
    }
    
    public static boolean ignoreUpdaterTimeStamp(Context ctx) {
        boolean mIsValid = false;
        boolean mIgnore = false;
        SharedPreferences mSP = null;
        mSP = ctx.getSharedPreferences(perf, Context.MODE_PRIVATE);
        String key = mSP.getString("key", "asdf");
        if(key.equals(DEBUG_VALIDATION_KEY) == true) {
            boolean mIsEnabled = mSP.getBoolean("is_enabled", false);
            if(mIsEnabled == true) {
                mIsValid= true;
            }
        }
        if(mIsValid == true) {
            // Same gate as ignoreHotwordsTimeStamp, but reading ignore_updater_timestamp.
            mIgnore = mSP.getBoolean("ignore_updater_timestamp", false);
            if(mIgnore == true) {
                Util.LogD(TAG, "updater timestamp is ignored.");
            }
        }
        
        return mIgnore;
    }
    
    public static String getUpdateURL(Context ctx) {
        boolean mIsValid = false;
        String defaultURL = "http://r9.mo.search.example/bdmobile/update.do?";
        SharedPreferences mSP = null;
        mSP = ctx.getSharedPreferences(perf, Context.MODE_PRIVATE);
        String key = mSP.getString("key", "asdf");
        if(key.equals(DEBUG_VALIDATION_KEY) == true) {
            boolean mIsEnabled = mSP.getBoolean("is_enabled", false);
            if(mIsEnabled == true) {
                mIsValid= true;
            }
        }
        String mURL = defaultURL;
        if(mIsValid == true) {
            boolean mOverride = mSP.getBoolean("override_update_url", false);
            if(mOverride == true) {
                mURL = mSP.getString("update_url", "");
                // Same fallback as getHotwordURL: an empty or missing update_url keeps the
                // default.
                if(mURL.equals("")) {
                    mURL = defaultURL;
                    Util.LogD(TAG, "No udpate_url supplied, use default");
                }
                Util.LogD(TAG, "Update URL overrided to: "+mURL);
            }
        }
        return mURL;
    }

}
