/*
 * The finder passes itself, so the listener reads its results from that object.
 */
package com.baidu.search;

/**
 * Told when a SuggestionFinder has suggestions for its query.
 */
public interface ISuggestionFinderListener {
	void gotSuggestion(SuggestionFinder finder);
}
