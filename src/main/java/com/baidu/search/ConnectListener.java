package com.baidu.search;

/**
 * Registered with Connect.addListener to follow a connection.
 */
public interface ConnectListener {
}
