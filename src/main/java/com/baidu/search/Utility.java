/*
 * Holds static helpers for URLs and binary data. getHostPath splits an http URL into host and
 * path. processUrl appends identity, user-agent, source and anti-spam parameters in a fixed order,
 * and the last step reads uid and ua back out of the URL built before it. The read* helpers decode
 * little-endian integers from byte arrays or streams. readGBZA uses them to unpack a multi-file
 * container with a header, an offset table and optionally inflated parts. The anti-spam signature
 * is cached in one static record shared by every call.
 */
package com.baidu.search;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.search.util.GZIP;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 此类中，包括了业务关联的处理，和底层关联的处理。<br>
 *
 *
 */
public class Utility {
    
    /**
     * Single cache for the whole process. It keeps the captured uid/ua text and the last signature
     * per five-minute bucket.
     */
    static AntiSpamRecord antiSpamRecord = new AntiSpamRecord();
    

    public static String[] getHostPath(String src_url) {
        // deal with to be loaded url
        String httpHeader = "http://";
        if (src_url.length() <= httpHeader.length()) {
            return new String[2];
        }
        int index = src_url.indexOf('/', httpHeader.length());
        if (index < 0) {
        	index = src_url.indexOf('?');
        }
        String path = "/";
        String host;
        if (index > 0) {
            host = src_url.substring(httpHeader.length(), index);
            // A '/' or '?' that is the last character leaves the path as "/".
            if (index < src_url.length()-1) {
            	path = src_url.substring(index);
            }
        }
        else {
            host = src_url.substring(httpHeader.length());
        }
        return  new String[] { host, path };
    }

    /**
     * Order matters. ccUid extends the uid value that ccImei may have appended, and ccAntiSpam
     * reads the uid and ua text already in the URL to build its signature.
     */
    public static String processUrl(String url) {
        String finalUrl = url;
        
        finalUrl = ccImei( finalUrl );
        
        finalUrl = ccUid(finalUrl);

        finalUrl = ccUA(finalUrl);

        finalUrl = ccTn(finalUrl);

        finalUrl = ccAntiSpam(finalUrl);

        return finalUrl;
    }
    

    /**
     * 根据当前的系统时间，计算出动态key字符串，做为防刷流量参数添加到URL中。
     * 
     *            需要计算key字符串的URL地址
     * @return 添加防刷流量参数key的新URL地址
     */
    public static String ccAntiSpam(String url) {
        // 服务器时间不为-1时，计算当前时间。
        long nowTotalSecond = Global.serverAntiSpamTime == -1 ? (System
                .currentTimeMillis() / 1000)
                : (Global.serverAntiSpamTime + (System.currentTimeMillis() - Global.clientAntiSpamTime) / 1000);

        // 当前五分钟的时间戳。
        int timeStamp = (int) Math.floor(nowTotalSecond * 1.0
                / AntiSpamRecord.FIVE_MINUTES);

        // 还是原来的timeStamp，
        String secureStr;
        // The bucket counts five-minute periods. When Global.serverAntiSpamTime is -1 the local
        // clock is used. Otherwise the server time is advanced by the milliseconds elapsed since
        // clientAntiSpamTime. Example: 1000 seconds gives 1000/300 = 3.33, floored to bucket 3.
        // The same bucket reuses the cached signature.
        if (timeStamp == antiSpamRecord.timeStamp) {
            secureStr = antiSpamRecord.secureStr;
        } else {
            // Captured only while empty, so the uid and ua text from the first URL signed is
            // reused for every later bucket.
            if (TextUtils.isEmpty(antiSpamRecord.uidStr)) {
                antiSpamRecord.uidStr = subString(url, "uid", "&");
            }
            if (TextUtils.isEmpty(antiSpamRecord.uaStr)) {
                antiSpamRecord.uaStr = subString(url, "ua", "&");
            }

            String timeStampStr =  "timestamp=" + timeStamp;
            String formatStr = antiSpamRecord.uidStr + "&" + antiSpamRecord.uaStr
                    + "&" + AntiSpamRecord.SECURE_KEY + "&"
                    + timeStampStr;

            // Signs "uid...&ua...&key...&timestamp=N" with MD5. The result is cached with its
            // bucket.
            secureStr = MD5.toMD5(formatStr);
            antiSpamRecord.timeStamp = timeStamp;
            antiSpamRecord.secureStr = secureStr;
        }
        
        
        // Uses "?" when the URL has no query, no separator when it ends in '?' or '&', and '&'
        // otherwise.
        if (url.indexOf("?") < 0) {
            url = url + "?_secure_str=" + secureStr;
        } else {
            if( url.endsWith("?") || url.endsWith("&") )
            {
                url = url + "_secure_str=" + secureStr;
            }else{
                url = url + "&_secure_str=" + secureStr;
            }
        }

        return url;
    }

    /**
     * Returns from the first occurrence of startStr up to, but not including, the next endStr, or
     * to the end. Example: "?uid=bd_1&ua=x" with "uid" gives "uid=bd_1". Returns "" if startStr is
     * absent.
     */
    private static String subString(String str, String startStr, String endStr) {
        int startIndex = str.indexOf(startStr);
        if (startIndex == -1) {
            return "";
        }
        int endIndex = str.indexOf(endStr, startIndex);
        if (endIndex == -1) {
            return str.substring(startIndex);
        } else {
            return str.substring(startIndex, endIndex);
        }
    }

    /**
     * Appends from=Global.g_sTn only when it is non-null, choosing the separator the same way as
     * ccAntiSpam.
     */
    public final static  String ccTn (String url) {
        if (Global.g_sTn != null) {
        	if (url.indexOf("?") < 0) {
        		url = url + "?from=" + Global.g_sTn;
        	} else {
        		if( url.endsWith("?") || url.endsWith("&") ){
        			url = url + "from=" + Global.g_sTn;
        		}else{
        			url = url + "&from=" + Global.g_sTn;	
        		}
        	}
        }
        return url;
    }

    /**
     * Skipped when Global.g_sUA is "unknow". Otherwise it appends ua= with the same separator
     * rule.
     */
    public final static  String ccUA (String url) {
        if (!Global.g_sUA.equals("unknow") ) {
        	if (url.indexOf("?") < 0) {
        		url = url + "?ua=" + Global.g_sUA;
        	} else {
        		if(url.endsWith("?") || url.endsWith("&") ) {
        			url = url + "ua=" + Global.g_sUA;
        		}else{
        			url = url + "&ua=" + Global.g_sUA;	
        		}
        	}
        }
        return url;
    }
    
    
    /**
     * Has three cases. With no query, it adds "?uid=bd_X|mo_X". With no uid, it adds
     * "&uid=bd_X|mo_X". If a uid is present, it appends "|mo_X" to the end of the URL. After
     * ccImei that yields "uid=bd_IMEI|mo_X".
     */
    public final static  String ccUid (String url) {
    	String uid = null;
    	if (Global.g_chUniqueID != null) {
            uid = String.valueOf(Global.g_chUniqueID);
            if (url.indexOf("?") < 0) {
                url = url + "?uid=bd_" + uid + "|mo_" + uid;
            } else if (url.indexOf("uid=") < 0) {
                url = url + "&uid=bd_" + uid + "|mo_" + uid;
            } else {
                url = url + "|mo_" + uid;
            }
        }
        
        return url;
    }
    
    /**
     * Skipped when Global.g_sImeiNumber is "unknow". A URL ending in '?' or '&' gets another '&'
     * here.
     */
    public final static  String ccImei (String url) {
        
        if (!Global.g_sImeiNumber.equals("unknow")) {
            String imei = Global.g_sImeiNumber;
            if (url.indexOf("?") < 0) {
                url = url + "?uid=bd_" + imei;
            } else {
                url = url + "&uid=bd_" + imei;
            }
        }
        
        return url;
    }

    public final static void setLight(int loc) {
    }
    /**
     * Maps a signed byte to 0..255, e.g. -1 becomes 255.
     */
    public final static int readUByte(byte a) {
        return a >= 0 ? a : (256 + a);
    }

    /**
     * Little-endian: pos is the low byte. Bytes 0x34, 0x12 give 0x1234. Values from 0x8000 up
     * become negative after the cast.
     */
    public final static short readShort(byte[] buffer, int pos) {
        int b = buffer[pos];
        if (b < 0) {
            b += 256;
        }
        int a = buffer[pos+1];
        if (a < 0) {
            a += 256;
        }
        return (short) (b |  (a << 8)  );
    }
    /**
     * Little-endian unsigned 32-bit read into a long, so bytes FF FF FF FF give 4294967295 rather
     * than -1.
     */
    public final static long readUInt(byte[] buffer, int pos) {
        long d = buffer[pos];
        if (d < 0) {
            d += 256;
        }
        long c = buffer[pos + 1];
        if (c < 0) {
            c += 256;
        }
        long b = buffer[pos + 2];
        if (b < 0) {
            b += 256;
        }
        long a = buffer[pos + 3];
        if (a < 0) {
            a += 256;
        }
        return (d) | (c << 8) | (b << 16) | (a << 24);
    }
    
    /**
     * Little-endian signed 32-bit read. Bytes 01 00 00 00 give 1, and FF FF FF FF give -1.
     */
    public final static int readInt(byte[] buffer, int pos) {
        int a = buffer[pos];
        if (a < 0) {
            a += 256;
        }
        int b = buffer[pos+1];
        if (b < 0) {
            b += 256;
        }
        int c = buffer[pos + 2];
        if (c < 0) {
            c += 256;
        }
        int d = buffer[pos+3];
        if (d < 0) {
            d += 256;
        }
        return a | (b << 8) | (c << 16) | (d << 24);
    }

    /**
     * Returns -1 when fewer than two bytes remain from pos. Otherwise it returns a little-endian
     * value from 0 to 65535.
     */
    public final static int readUShort(byte[] buffer, int pos) 
    {
        int ret =-1;
        if (pos > buffer.length - 2)	return ret;
        int a = buffer[pos];
        if (a < 0) {
            a += 256;
        }
        int b = buffer[pos + 1];
        if (b < 0) {
            b += 256;
        }
        
        ret = (b << 8) | (a);
        
        return ret;
    }
    
    /**
     * Holds the cache fields read and written by ccAntiSpam.
     */
    static class AntiSpamRecord {
        public static final String SECURE_KEY = "key=ANTI_SPAM_KEY_PLACEHOLDER";

        public static final int FIVE_MINUTES = 5 * 60;

        /**
         * Starts at 0, so the first real bucket differs and forces a first signature.
         */
        public int timeStamp = 0;

        public String secureStr = "";

        public String uidStr = "";

        public String uaStr = "";
    }
    
    /**
     * Stream form of readInt. It consumes exactly four bytes, low byte first, and throws
     * EOFException if the stream ends early.
     */
    public static int readInt(DataInputStream input) throws IOException
    {
    	int a = input.readUnsignedByte();
        int b = input.readUnsignedByte();
        int c = input.readUnsignedByte();
        int d = input.readUnsignedByte();
        
        
        return a | (b << 8) | (c << 16) | (d << 24);
    }
    
    public static int readUShort(DataInputStream input) throws IOException
    {
    	int a = input.readUnsignedByte();
        int b = input.readUnsignedByte();
        
        return  (b << 8) | (a);
    }
    
    /**
     * Expects a 4-byte magic, a 4-byte datalen, a 2-byte file count, then one 4-byte little-endian
     * entry per file. Each entry's top four bits carry a type and its low 28 bits an offset. Part
     * i runs from its own offset to the next entry's offset, or to datalen for the last part.
     */
    public static byte[][] readGBZA(DataInputStream inputStream) throws IOException
    {
    	byte[][] recvContents = null;
    	
    	int magicHeader = readInt(inputStream);
        // Any other value returns null before anything else is read.
        if (magicHeader != 0x316264)
        {
        	Log.e("Utility", "getListData, magic header is wrong");
            return recvContents;
        }
        
        int datalen = readInt(inputStream);
        int filecount = readUShort(inputStream);
        
        recvContents = new byte[filecount][];
        
        // Four bytes per entry, e.g. 3 files need 12 bytes read in full.
        byte[] fileIndex = new byte[filecount << 2];
        
        inputStream.readFully(fileIndex, 0, filecount << 2);
        
        int[] index = new int[2];
		index[1] = readInt(fileIndex,0);
		
        byte filetype = 0;
        byte tmpft = 0;
        
        int start ;
        // A zero first entry leaves type 0 and offset 0. Part 0 is still inflated through the
        // type-0-at-index-0 rule below.
        if (index[1] != 0)
        {
        	filetype = (byte) 1;
        	filetype =(byte) ((index[filetype] & 0xf0000000) >> 28);
        	 index[1] = index[1] & 0xfffffff;
        }
        
        index[0] = datalen;
        
        for (int i = 0; i < filecount; i++)
        {
        	// Reads the next entry to get the end offset of part i and the type of part i+1. The
        	// type is held in tmpft until the end of the iteration.
        	if (i < filecount - 1)
        	{
        	start = (i+1) << 2;
        	
		 	index[0] = readInt(fileIndex, start);
			 
			 tmpft =(byte) ((index[0] & 0xf0000000) >> 28);
        	  index[0] = index[0] & 0xfffffff;
        	}
        	else
        	{
        		index[0] = datalen;
        	}
        	
       
	
            if (index[0] <= 0)
            {
            	recvContents[i] = null;
            }
            else
            {
            	int filelen = index[0] - index[1] ;
               
                // Lengths that are not positive, or that reach datalen, are logged and leave that
                // slot null.
                if (filelen <= 0 || filelen >= datalen)
                {
                
                	Log.e("Utility", "getListData, " + i + " file length error, filelen:" + filelen);
                }
                else
                {
                	
                	// Example: datalen 100, entries (type 1, offset 10) and (type 0, offset 50).
                	// Part 0 is 50-10 = 40 bytes and inflated because its type is 1. Part 1 is
                	// 100-50 = 50 bytes copied raw.
                	if ((filetype == 0 && i == 0) || filetype == 1)
                	{
			            
	                    //uncompress data
	                	recvContents[i] = new byte[filelen];
		            	inputStream.readFully(recvContents[i],0,filelen);
		            	recvContents[i] = new GZIP().inflate2(recvContents[i]);
	                }
	                else
	                {
		            
	                    recvContents[i] = new byte[filelen];
		            	inputStream.readFully(recvContents[i],0,filelen);
		            	
	                }
                }
            }
            // Shifts the end offset and the next type forward, so they become part i+1's start and
            // type.
            index[1] = index[0];
            filetype = tmpft;
        }
        return recvContents;
    }
}
