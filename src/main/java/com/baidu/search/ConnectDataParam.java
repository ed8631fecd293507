package com.baidu.search;

/**
 * Parameters of one received block of a connection.
 */
public class ConnectDataParam {
}
