/*
 * Instance wrapper that hands the bytes straight to Util.unZipResult.
 */
package com.baidu.search.util;

import com.baidu.search.other.Util;

public class GZIP {
	/**
	 * Unpacks one gzip member.
	 */
	public byte[] inflate2(byte[] data) {
		return Util.unZipResult(data);
	}
}
