/*
 * Holds process-wide static values shared by the app; Connect reads g_bUseWap and is_CTWap to pick
 * its connection mode and multiplies Hex_1000 (0x03e8, which is 1000) to get millisecond timeouts.
 */
package com.baidu.search;

public class Global
{
	public final static boolean DEBUG = false; // debug switch
	public final static byte FILE_TYPE_DEFAULT = 0;
	public final static byte FILE_TYPE_PAGE = (byte) 1;

	public static final int Hex_1000 = 0x03e8;
	public static final int STATIC_HEAD = 3236452;

	public static char[] g_chUniqueID;
	public static String g_sImeiNumber = "unknow";
	public static String g_sUA = "unknow";// user agent
	public static String g_sTn;

	public static long serverAntiSpamTime = -1;
	public static long clientAntiSpamTime = -1;

	/**
	 * Both flags start false, which makes Connect connect directly; is_CTWap matters only while
	 * g_bUseWap is true.
	 */
	public static boolean g_bUseWap = false;
	public static String WAP_URL = "10.0.0.172:80";

	public static boolean g_bLowSpeedNet = false;
	public static String g_sNetType = "wifi";
	public static boolean is_CTWap = false;

}
