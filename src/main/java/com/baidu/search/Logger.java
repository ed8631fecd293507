/*
 * Implementers receive one complete line of text per println call.
 */
package com.baidu.search;

/**
 * One output of Log.
 */
public interface Logger {
	void println(String val);
}
