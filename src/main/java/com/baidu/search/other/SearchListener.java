/*
 * Implementers branch on msg and must check bf for null before reading it.
 */
package com.baidu.search.other;

/**
 * Told by BaiduSearchManager when a request ends. Codes: 0/2 hot word, 4/6 novel, 8/10 news,
 * 12/14 picture, 16 network failure, 17 download failure; bf is null when there is no payload.
 */
public interface SearchListener {
	void onSearchFinished(int msg, byte[] bf);
}
