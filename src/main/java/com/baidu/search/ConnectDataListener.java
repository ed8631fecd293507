/*
 * Single callback for a finished download; implementers must treat a null array as failure.
 */
package com.baidu.search;

/**
 * Gets the bytes Connect downloaded, or null when the download failed.
 */
public interface ConnectDataListener {
	void onDataReceiver(byte[] data);
}
