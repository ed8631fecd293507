/*
 * Shared compile-time constants: device model codes, ARGB colors, list size limits, key names,
 * channel codes, service URLs, intent actions and extra names, and proxy settings. Because they
 * are static final primitives and strings, most are inlined into callers at compile time, so
 * changing a value means rebuilding those callers too. Several URL constants are typed
 * CharSequence rather than String, so a caller that needs a String must call toString on them.
 */
package com.baidu.search.other;

public class Constants {
    
    public static final String SONY_ERICSSION_MINI_X10 = "E10i";
    public static final String SONY_ERICSSION_E15I     = "E15i"; 
    public static final String SONY_ERICSSION_U20I     = "U20i"; 

    /**
     * Colors are 32-bit ARGB values with alpha in the top byte; COLOR_BLUE has alpha 0x20 out of
     * 0xFF, about 12 percent opaque.
     */
    public static final int COLOR_TOP_TEXT_COLOR = 0xFF2561A9;
    public static final int COLOR_TOP_LINE       = 0xFFC9D3DF;
    public static final int COLOR_TOP_NAME       = 0xFF768EA2;
    public static final int COLOR_WHITE          = 0xFFFFFF;
    public static final int COLOR_BLUE           = 0x20F5F5F5;
    public static final int COLOR_LIGHT_BLUE     = 0xFF2561A9;
    public static final int COLOR_TOP_BG_COLOR   = 0xFFFFFFFF;
    
    /**
     * Item caps for the history, hot word and recommendation lists.
     */
    public static final int MAX_HISTORY_ITEM = 30;
    public static final int MAX_HOTWORD_ITEM = 100;
    public static final int MAX_RECOMMEND_ITEM = 50;
    
    /**
     * Key names for stored counts, cached lists and their last-update times.
     */
    public static final String RECOMMEND_COUNT = "rc_count";

    public static final String HISTORY_COUNT   = "history_count";
    public static final String NOVEL_LIST      = "novel_list";
    public static final String NEWS_LIST       = "news_list";
    public static final String PICTURE_LIST    = "picture_list";
    public static final String HOTWORD_LIST    = "hotword_list";
    
    public static final String HOTWORD_UPDATE_TIME = "hw_last_update";
    public static final String NOVEL_UPDATE_TIME   = "novel_last_update";
    public static final String NEWS_UPDATE_TIME    = "news_last_update";
    public static final String PICTURE_UPDATE_TIME = "picture_last_update";
    
    /**
     * HOTWORD_WORD and HOTWORD_RECOMMEND end in an underscore, the form of a key prefix to which a
     * suffix is appended.
     */
    public static final String HOTWORD_COUNT = "hw_count";
    public static final String HOTWORD_WORD = "hw_w_";
    public static final String HOTWORD_RECOMMEND = "hw_rc_";
    
    public static final String HISTORY_ITEM    = "history_item";
    
    public static final String NODE_RESULT     = "result";
    
    public static final String BACK_URL = "_http://backindex";
    /**
     * Channel codes, each a short string of four characters naming one distribution channel or
     * device maker.
     */
    public static final String CHANNEL_ID_DEVELOP_1000x = "1000x";
    public static final String CHANNEL_ID_DEFAULT_1000Z = "1000z";
    public static final String CHANNEL_ID_TCL = "530b";
    public static final String CHANNEL_ID_SAMSUNG_124E = "124e";
    public static final String CHANNEL_ID_SONY_ERICSSON_E10I = "125m";
    public static final String CHANNEL_ID_SONY_ERICSSON_U20I = "125n";
    public static final String CHANNEL_ID_SONY_ERICSSON_125A = "125a";
    public static final String CHANNEL_ID_SONY_ERICSSON_125U = "125u";
    public static final String CHANNEL_ID_OPPO_875B          = "875b";
    public static final String CHANNEL_ID_969A               = "969a";

    public static final String AUDIO_DEST     = "r10.mo.search.example";
    public static final int    AUDIO_DSTPORT  = 5010;
    /**
     * AUDIO_URL embeds AUDIO_DEST when the class is initialized, so editing AUDIO_DEST changes it
     * too; its port is the literal written in the string, separate from AUDIO_DSTPORT.
     */
    public static final String AUDIO_URL      = "http://"+AUDIO_DEST+":8888/boxsweb.gbza?";
    /**
     * Boundary string for multipart form data bodies; it must not occur inside the content of any
     * part.
     */
    public static final String AUDIO_BOUNDARY = "--MULTI-PARTS-FORM-DATA-BOUNDARY";
    
    /**
     * Each pair gives a search endpoint and a list or ranking endpoint for one content type; every
     * one ends with a question mark so query parameters can be appended directly.
     */
    public static final CharSequence HOTWORD_QUER_URL      = "http://r10.mo.search.example/websearch.gbza?";
    public static final CharSequence HOTWORD_LIST_QUER_URL = "http://r10.mo.search.example/hotword.gbza?";
    
    public static final CharSequence NOVEL_QUERY_URL      = "http://r10.mo.search.example/novelsearch.gbza?";
    public static final CharSequence NOVEL_LIST_URL       = "http://r10.mo.search.example/novelrank.gbza?";
    
    public static final CharSequence NEWS_LIST_URL        = "http://r10.mo.search.example/newsfocus.gbza?";
    public static final CharSequence NEWS_QUERY_URL       = "http://r10.mo.search.example/newssearch.gbza?";
    
    public static final CharSequence IMAGE_QUERY_URL      = "http://r10.mo.search.example/imgsearch.gbza?";
    public static final CharSequence IMAGE_LIST_QUERY_URL = "http://r10.mo.search.example/imgsort.gbza?";
    
    public static final CharSequence TYPE_GZIP = "gzip";
    public static final int    MAX_SEARCH_WORD_LENGTH = 38;
    
    public static final int MAX_SHOW_UPDATE_COUNT = 7;
    public static final String UPDATE_STATE_DISPLAY_COUNTER = "update_state_display_counter";
    /**
     * This action is a braced identifier string rather than a package-style name, so only
     * receivers registered with this exact string match it.
     */
    public static final String ACTION_UPDATE_STATE_CHANGE   = "{25E70921-A4CC-4822-892E-0F53999C0568}";
    /**
     * Standard launcher broadcast action for adding a home screen shortcut.
     */
    public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    public static final String ACTION_SHUTDOWN = "com.baidu.search.shutdown";
    
    /**
     * Gateway proxy given as host:port, and the header that carries the real target host when a
     * request goes through such a proxy.
     */
    public static final String WAP_PROXY = "10.0.0.172:80";
    public static final String WAP_HOST  = "X-Online-Host"; 
    
    /**
     * MIME type of WML pages.
     */
    public static final CharSequence CMCC_WAP_PACKAGE = "text/vnd.wap.wml";
    
    public static final int MAX_HOTWORDS_FILE_LINES = 1000;
    public static final int MAX_HOTWORDS_WORD_COUNT = 500;
    /**
     * 128 * 1024 evaluates to 131072.
     */
    public static final int MAX_HOTWORDS_FILE_SIZE  = 128 * 1024;
    
    public static final String UNKNOWN_PRODUCT = "unknown";

    public static final String ACTION_VOICE   = "com.baidu.search.show_voice_activity";

    public static final String INTENT_HW      = "PICTURE_HW";
    public static final String INTENT_URL     = "URL";
    public static final String INTENT_SIZE    = "PICTURE_SIZE";
    
    public static final String APP_NAME = "BaiduSearch";
}
